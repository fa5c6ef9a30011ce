/*
 * Bundles a label, its tracks and a genreBlocks flag, false by default.
 */
package com.cylavo.app

data class VoiceSmartSelection(
    val label: String,
    val tracks: List<Track>,
    val genreBlocks: Boolean = false
)
