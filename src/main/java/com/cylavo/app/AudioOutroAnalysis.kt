/*
 * Records where audible sound ends and the total duration of a clip.
 */
package com.cylavo.app

data class AudioOutroAnalysis(
    val audibleEndMillis: Int? = null,
    val durationMillis: Int = 0,
) {
    /**
     * A null end gives 0. Duration 5000 with end 4200 gives 800, and an end past the duration
     * clamps to 0.
     */
    val trailingSilenceMillis: Int
        get() = audibleEndMillis?.let { (durationMillis - it).coerceAtLeast(0) } ?: 0
}
