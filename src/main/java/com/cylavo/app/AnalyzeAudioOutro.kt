package com.cylavo.app

import android.content.Context

internal suspend fun Context.analyzeAudioOutro(url: String): AudioOutroAnalysis = TODO("Inicio and Explorar: the catalog and the library player")
