package com.cylavo.app

internal suspend fun addTrackToPlaylist(playlist: PlaylistRef, track: Track): Unit = TODO("Biblioteca: folders, view modes and playlists")
