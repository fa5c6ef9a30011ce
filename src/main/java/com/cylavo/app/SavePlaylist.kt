package com.cylavo.app

internal suspend fun savePlaylist(name: String, tracks: List<Track>): PlaylistRef = TODO("Biblioteca: folders, view modes and playlists")
