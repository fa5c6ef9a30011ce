package com.cylavo.app

import android.content.Context

internal fun saveAccountSession(context: Context, session: AccountSession): Unit = TODO("Cuenta: account link, download format, updates, personalisation")
