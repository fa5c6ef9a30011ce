package com.cylavo.app

import android.content.Context

/** The download formats the app knows, by the server's name, with their labels. */
internal val downloadFormats = listOf("WAV_16" to "WAV 16 bits", "WAV_8" to "WAV 8 bits")

internal fun saveDownloadFormat(context: Context, format: String) {
    context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("download_format", format).apply()
}

internal fun loadDownloadFormat(context: Context): String =
    context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("download_format", null) ?: downloadFormats.first().first
