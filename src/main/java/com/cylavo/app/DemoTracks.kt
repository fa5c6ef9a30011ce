package com.cylavo.app

import androidx.compose.runtime.mutableStateListOf

/**
 * The app's catalog: what the server lists followed by the tracks imported from folders. A snapshot
 * list, so every screen that reads it redraws when it changes.
 */
val demoTracks = mutableStateListOf<Track>()
