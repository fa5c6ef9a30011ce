package com.cylavo.app

internal suspend fun setLatestPlaylist(playlist: PlaylistRef): Unit = TODO("Biblioteca: folders, view modes and playlists")
