package com.alnemex.android

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A loopback HTTP server for tests: each request is recorded as "METHOD path body" and answered
 * by [respond] with a status and a JSON body.
 */
class LocalJsonServer(private val respond: (method: String, path: String) -> Pair<Int, String>) : AutoCloseable {
    val requests = mutableListOf<String>()
    /** The decoded query string of each request, in the order of [requests]. */
    val queries = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            synchronized(requests) {
                requests += "${exchange.requestMethod} ${exchange.requestURI.path} $body".trim()
                queries += exchange.requestURI.query.orEmpty()
            }
            val (status, json) = respond(exchange.requestMethod, exchange.requestURI.path)
            val bytes = json.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val baseUrl: String = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
