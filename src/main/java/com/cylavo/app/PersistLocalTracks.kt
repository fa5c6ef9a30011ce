package com.cylavo.app

import android.content.Context

internal fun persistLocalTracks(context: Context): Unit = TODO("Biblioteca: folders, view modes and playlists")
