package com.cylavo.app

import android.content.Context

/** The download formats the catalog's tracks offer, by the server's name, with their labels. */
internal val downloadFormats: Map<String, String>
    get() = demoTracks.flatMap { it.downloadOptions.values }.associate { it.format to it.label }

internal fun saveDownloadFormat(context: Context, format: String) {
    context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("download_format", format).apply()
}

internal fun loadDownloadFormat(context: Context): String =
    context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("download_format", null).orEmpty()
