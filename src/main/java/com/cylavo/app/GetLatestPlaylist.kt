package com.cylavo.app

internal suspend fun getLatestPlaylist(): PlaylistRef? = TODO("Biblioteca: folders, view modes and playlists")
