package com.cylavo.app

import android.content.Context

internal suspend fun Context.analyzeAudioEntry(url: String, detectVocal: Boolean, openingWindowMillis: Int = 8_000): AudioEntryAnalysis =
    TODO("Inicio and Explorar: the catalog and the library player")
