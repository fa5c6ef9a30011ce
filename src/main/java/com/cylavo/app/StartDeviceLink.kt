package com.cylavo.app

internal suspend fun startDeviceLink(): DeviceLink = TODO("Cuenta: account link, download format, updates, personalisation")
