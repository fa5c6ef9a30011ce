package com.cylavo.app

internal suspend fun updateRemoteFavorite(track: Track, favorite: Boolean): Unit = TODO("Inicio and Explorar: the catalog and the library player")
