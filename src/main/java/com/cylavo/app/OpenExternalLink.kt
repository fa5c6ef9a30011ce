package com.cylavo.app

import android.content.Context

internal fun openExternalLink(context: Context, url: String): Unit = TODO("Cuenta: account link, download format, updates, personalisation")
