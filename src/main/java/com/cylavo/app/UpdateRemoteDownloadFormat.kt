package com.cylavo.app

import org.json.JSONObject

internal suspend fun loadRemoteDownloadFormat(token: String): String =
    serverRequest("GET", "/api/account/download-format", token = token).getString("format")

/** Saves the format on the linked account; fails without one. */
internal suspend fun updateRemoteDownloadFormat(format: String) {
    checkNotNull(currentAccountSession) { "Sin cuenta vinculada" }
    serverRequest("PUT", "/api/account/download-format", JSONObject().put("format", format))
}
