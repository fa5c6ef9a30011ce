package com.cylavo.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where a track stops sounding, and how long it is. A source that can't be read gives the defaults. */
internal suspend fun Context.analyzeAudioOutro(url: String): AudioOutroAnalysis =
    withContext(Dispatchers.IO) {
        runCatching {
            val levels = decodeAudioLevels(url)
            val last = levels.rms.indices.lastOrNull(levels::audible)
            AudioOutroAnalysis(last?.let { levels.millis(it + 1) }, levels.durationMillis)
        }.getOrDefault(AudioOutroAnalysis())
    }
