package com.cylavo.app

internal suspend fun DemoPlayer.loadTrack(track: Track, generation: Int): Unit = TODO("Inicio and Explorar: the catalog and the library player")
