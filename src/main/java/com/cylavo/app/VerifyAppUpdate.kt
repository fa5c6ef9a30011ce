package com.cylavo.app

import android.content.Context
import android.net.Uri

internal suspend fun verifyAppUpdate(context: Context, uri: Uri, sha256: String): Boolean = TODO("Cuenta: account link, download format, updates, personalisation")
