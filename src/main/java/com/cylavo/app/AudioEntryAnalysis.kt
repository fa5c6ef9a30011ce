/*
 * Groups millisecond timing points for a track's entry, such as audible and vocal starts and
 * energy peaks, plus two vocal flags.
 */
package com.cylavo.app

internal data class AudioEntryAnalysis(
    val audibleStartMillis: Int = 0,
    val vocalStartMillis: Int? = null,
    val vocalScanned: Boolean = false,
    val energyPeakMillis: Int? = null,
    val energyPeakIsVocal: Boolean = false,
    val instrumentalPeakMillis: Int? = null,
    val instrumentalStartMillis: Int? = null
)
