package com.cylavo.app

internal suspend fun waitForDeviceSession(code: String): AccountSession = TODO("Cuenta: account link, download format, updates, personalisation")
