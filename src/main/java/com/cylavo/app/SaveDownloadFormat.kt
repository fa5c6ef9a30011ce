package com.cylavo.app

import android.content.Context

internal fun saveDownloadFormat(context: Context, format: String): Unit = TODO("Cuenta: account link, download format, updates, personalisation")
