/*
 * Sends invoice HTTP requests through HttpURLConnection with a 12-second connect timeout, a
 * 12-second read timeout and a JSON accept header, and returns the status code with the UTF-8 body
 * text. GET goes straight from open to readResponse, while POST writes its body first and then
 * reads. readResponse disconnects in its finally block, so each connection serves a single
 * exchange.
 */
package com.alnemex.android.pos

import java.net.HttpURLConnection
import java.net.URL

class UrlConnectionPaymentInvoiceTransport : PaymentInvoiceTransport {
    override fun getJson(url: String): PaymentInvoiceResponse =
        open(url, "GET").readResponse()

    override fun postJson(url: String, body: String): PaymentInvoiceResponse {
        val connection = open(url, "POST")
        connection.doOutput = true
        connection.setRequestProperty("content-type", "application/json")
        return try {
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
            connection.readResponse()
        } finally {
            // Runs even when writing the body throws; after a successful read, readResponse has
            // already disconnected, so this is a second disconnect.
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("accept", "application/json")
        return connection
    }

    private fun HttpURLConnection.readResponse(): PaymentInvoiceResponse {
        return try {
            val status = responseCode
            // Bodies of non-2xx statuses are read from errorStream. The body is empty
            // when errorStream is null.
            val stream = if (status in 200..299) inputStream else errorStream
            PaymentInvoiceResponse(
                statusCode = status,
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            )
        } finally {
            disconnect()
        }
    }

    private companion object {
        const val timeoutMillis = 12_000
    }
}
