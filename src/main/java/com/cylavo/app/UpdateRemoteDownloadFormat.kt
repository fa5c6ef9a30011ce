package com.cylavo.app

internal suspend fun updateRemoteDownloadFormat(format: String): Unit = TODO("Cuenta: account link, download format, updates, personalisation")
