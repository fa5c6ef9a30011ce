// Stand-in for the app's remote service, which cannot be had here: a small HTTP server on
// 127.0.0.1 (a port of its choosing) that keeps its state in memory and does the real work of each
// call the app makes. start() points the app at it through the `cylavo.server` setting.
package com.cylavo.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object StandInServer {
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server).address.port}"

    /** Starts once per process and sets `cylavo.server`; later calls only return the address. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                routes.forEach { (path, handler) -> createContext(path) { exchange -> answer(exchange, handler) } }
                start()
            }
        }
        System.setProperty("cylavo.server", baseUrl)
        return baseUrl
    }

    private val routes: Map<String, (HttpExchange) -> Reply> = mapOf()

    class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun answer(exchange: HttpExchange, handler: (HttpExchange) -> Reply) {
        val reply = runCatching { handler(exchange) }
            .getOrElse { Reply(500, """{"error":"${it.message}"}""".toByteArray()) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
