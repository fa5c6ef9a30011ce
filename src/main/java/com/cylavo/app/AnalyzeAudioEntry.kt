package com.cylavo.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The opening of a track: its first audible sound, where the voice starts (when [detectVocal]), and
 * within [openingWindowMillis] of the first sound the energy peak, the first instrumental hit and
 * the loudest instrumental moment. A source that can't be read gives the defaults.
 */
internal suspend fun Context.analyzeAudioEntry(url: String, detectVocal: Boolean, openingWindowMillis: Int = 8_000): AudioEntryAnalysis =
    withContext(Dispatchers.IO) {
        runCatching {
            val levels = decodeAudioLevels(url, limitMillis = maxOf(openingWindowMillis * 2, 60_000))
            val windows = levels.rms.indices
            val first = windows.firstOrNull(levels::audible) ?: return@runCatching AudioEntryAnalysis(vocalScanned = detectVocal)
            val opening = windows.filter { it >= first && levels.millis(it) <= levels.millis(first) + openingWindowMillis }
            // A voice counts once it holds for three windows in a row.
            val vocal = if (detectVocal) windows.firstOrNull { i -> i >= first && (i..i + 2).all { it in windows && levels.vocal(it) } } else null
            val peak = opening.maxByOrNull { levels.rms[it] }
            val instrumental = opening.filter { levels.audible(it) && !levels.vocal(it) }
            AudioEntryAnalysis(
                audibleStartMillis = levels.millis(first),
                vocalStartMillis = vocal?.let(levels::millis),
                vocalScanned = detectVocal,
                energyPeakMillis = peak?.let(levels::millis),
                energyPeakIsVocal = peak != null && levels.vocal(peak),
                instrumentalPeakMillis = instrumental.maxByOrNull { levels.rms[it] }?.let(levels::millis),
                instrumentalStartMillis = instrumental.firstOrNull { levels.rms[it] >= AudioLevels.AUDIBLE_RMS * 4 }?.let(levels::millis),
            )
        }.getOrDefault(AudioEntryAnalysis())
    }
