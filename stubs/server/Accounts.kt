// The server stand-in's accounts: device links and their connect page (the sign-in stand-in: it
// authorises a code for whatever email is typed there, with no password), sessions by token, each
// account's download format, and the app update (its info and its file, with the file's real SHA-256).
package com.cylavo.server

import com.cylavo.server.StandInServer.Reply
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Accounts {
    private val links = ConcurrentHashMap<String, String>()  // code -> session token once authorised, "" until then

    /** The update the server offers: a newer version than the app's, and its file. */
    var updateVersionCode = 165
    var updateFile: ByteArray = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }
    var updateSha256: String? = null  // null: the file's own digest

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** What a person does on the connect page: authorises [code] for [email]. */
    fun authorise(code: String, email: String) {
        require(links.containsKey(code)) { "Código desconocido" }
        links[code] = signIn(email).getString("token")
    }

    /** A new session for [email], as the sign-in page makes it. */
    fun signIn(email: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val name = email.substringBefore('@').replaceFirstChar { it.uppercase() }
        return JSONObject().put("token", token).put("email", email).put("displayName", name)
            .put("membershipPlan", "PREMIUM").put("downloadFormat", "WAV_16").also { StandInServer.sessions[token] = it }
    }

    fun register() {
        StandInServer.route("POST", "/api/device-links") { _, _ ->
            val code = (100000..999999).random().toString()
            links[code] = ""
            Reply(200, JSONObject().put("code", code).put("connectUrl", "${StandInServer.baseUrl}/connect/$code"))
        }
        StandInServer.route("GET", "/connect/(\\d+)") { _, (code) ->
            Reply(200, """<html><body><h1>Conectar CylaVo</h1><form method="post">
                <input name="email" type="email" placeholder="correo"><button>Autorizar $code</button></form></body></html>""".toByteArray(),
                "text/html; charset=utf-8")
        }
        StandInServer.route("POST", "/connect/(\\d+)") { request, (code) ->
            val email = URLDecoder.decode(request.body.substringAfter("email=").substringBefore('&'), "UTF-8")
            require(email.contains('@')) { "Correo no válido" }
            authorise(code, email)
            Reply(200, "<html><body>Teléfono autorizado para $email</body></html>".toByteArray(), "text/html; charset=utf-8")
        }
        StandInServer.route("GET", "/api/device-links/(\\d+)/session") { _, (code) ->
            if (!links.containsKey(code)) StandInServer.error(404, "El código caducó")
            else links.getValue(code).takeIf { it.isNotEmpty() }?.let { Reply(200, StandInServer.sessions.getValue(it)) }
                ?: Reply(202, JSONObject().put("status", "pending"))
        }
        StandInServer.route("GET", "/api/account/download-format") { request, _ ->
            StandInServer.account(request)?.let { Reply(200, JSONObject().put("format", it.getString("downloadFormat"))) }
                ?: StandInServer.error(401, "Sesión no válida")
        }
        StandInServer.route("PUT", "/api/account/download-format") { request, _ ->
            val account = StandInServer.account(request) ?: return@route StandInServer.error(401, "Sesión no válida")
            val format = request.json.getString("format")
            require(Catalog.formats.any { it.first == format }) { "Formato desconocido: $format" }
            account.put("downloadFormat", format)
            Reply(200, JSONObject().put("format", format))
        }
        StandInServer.route("GET", "/api/app-update") { _, _ ->
            Reply(200, JSONObject().put("versionCode", updateVersionCode).put("versionName", "5.${updateVersionCode - 136}")
                .put("apkUrl", "${StandInServer.baseUrl}/updates/cylavo-$updateVersionCode.apk")
                .put("sha256", updateSha256 ?: sha256(updateFile)).put("notes", "Mezclas más suaves y correcciones"))
        }
        StandInServer.route("GET", "/updates/cylavo-(\\d+)\\.apk") { _, _ ->
            Reply(200, updateFile, "application/vnd.android.package-archive")
        }
    }
}
