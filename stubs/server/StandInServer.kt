// Stand-in for the app's remote service, which cannot be had here: a small HTTP server on
// 127.0.0.1 (a port of its choosing) that keeps its state in memory and does the real work of each
// call the app makes. start() points the app at it through the `cylavo.server` setting.
package com.cylavo.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

object StandInServer {
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server).address.port}"

    /** Starts once per process and sets `cylavo.server`; later calls only return the address. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            Catalog.register()
            Library.register()
            RadioStation.register()
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange -> answer(exchange) }
                start()
            }
        }
        System.setProperty("cylavo.server", baseUrl)
        return baseUrl
    }

    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
        constructor(status: Int, json: JSONObject) : this(status, json.toString().toByteArray())
    }

    class Request(val method: String, val path: String, val body: String, val token: String?) {
        val json: JSONObject get() = JSONObject(body.ifBlank { "{}" })
    }

    private val routes = mutableListOf<Triple<String, Regex, (Request, List<String>) -> Reply>>()

    /** Adds a route: METHOD and a path pattern whose groups are handed to [handler]. */
    fun route(method: String, pattern: String, handler: (Request, List<String>) -> Reply) {
        routes += Triple(method, Regex(pattern), handler)
    }

    fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message))

    // Accounts by session token: the sign-in stand-in creates them (see Accounts.kt).
    val sessions = ConcurrentHashMap<String, JSONObject>()

    fun account(request: Request): JSONObject? = request.token?.let { sessions[it] }

    private fun answer(exchange: HttpExchange) {
        val request = Request(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        )
        val reply = runCatching {
            routes.firstNotNullOfOrNull { (method, pattern, handler) ->
                pattern.matchEntire(request.path)?.takeIf { method == request.method }?.let { handler(request, it.groupValues.drop(1)) }
            } ?: error(404, "No existe ${request.method} ${request.path}")
        }.getOrElse { error(400, it.message ?: "Petición no válida") }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
