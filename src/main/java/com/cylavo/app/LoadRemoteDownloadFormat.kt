package com.cylavo.app

internal suspend fun loadRemoteDownloadFormat(token: String): String = TODO("Cuenta: account link, download format, updates, personalisation")
