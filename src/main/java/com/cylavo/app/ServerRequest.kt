package com.cylavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One call to the app's server, off the main thread, with the linked account's token when there is
 * one (or [token]). Answers the JSON body (empty for 204); any other status fails with the server's message.
 */
internal suspend fun serverRequest(method: String, path: String, body: JSONObject? = null, token: String? = currentAccountSession?.token): JSONObject =
    withContext(Dispatchers.IO) {
        val connection = URL("$appServer$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status >= 400) error(runCatching { JSONObject(text).getString("error") }.getOrDefault("Error del servidor ($status)"))
            JSONObject(text.ifBlank { "{}" }).put("httpStatus", status)
        } finally {
            connection.disconnect()
        }
    }
