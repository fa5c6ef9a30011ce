/*
 * Holds one track's display, streaming and download metadata as an immutable value; only title,
 * artist, category, badge, duration, colors and streamUrl must be given, and every other field has
 * a default.
 */
package com.cylavo.app

import androidx.compose.ui.graphics.Color

/**
 * As a data class, equality and copy() cover every field, so two tracks differing only in
 * normalizationGainDb compare unequal.
 */
data class Track(
    val title: String,
    val artist: String,
    val category: String,
    val badge: String,
    val duration: String,
    val colors: List<Color>,
    val streamUrl: String,
    val genre: String = "",
    val source: String = "Catálogo SELECTOR LUNA",
    val id: String = "",
    val isNew: Boolean = false,
    val bpm: Int = 0,
    val musicalKey: String = "",
    val downloadUrl: String = "",
    val downloadEnabled: Boolean = false,
    val mediaName: String = "",
    val mediaMime: String = "",
    val downloadOptions: Map<String, DownloadOption> = emptyMap(),
    val coverUrl: String = "",
    val loudnessLufs: Float? = null,
    val normalizationGainDb: Float = 0f,
    val loopBpm: Int? = null
)
