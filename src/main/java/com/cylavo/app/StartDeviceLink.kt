package com.cylavo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.delay

/** Asks the server for a code that links this phone, and the page where the person authorises it. */
internal suspend fun startDeviceLink(): DeviceLink =
    serverRequest("POST", "/api/device-links", token = null).let { DeviceLink(it.getString("code"), it.getString("connectUrl")) }

/** Opens [url] in the browser. */
internal fun openExternalLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Waits, asking every two seconds for up to ten minutes, until [code] is authorised; answers the session. */
internal suspend fun waitForDeviceSession(code: String): AccountSession {
    repeat(300) {
        val answer = serverRequest("GET", "/api/device-links/$code/session", token = null)
        if (answer.getInt("httpStatus") == 200) return AccountSession(
            answer.getString("token"), answer.getString("email"), answer.optString("displayName"), answer.optString("membershipPlan", "FREE")
        )
        delay(2_000)
    }
    error("El código caducó sin autorizarse")
}
