/*
 * Posts a JSON body over HttpURLConnection and returns the status code together with the response
 * text. A non-2xx status comes back as a response, not as an exception, while connection or read
 * failures propagate as IOException.
 */
package com.alnemex.android.auth

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets

class UrlConnectionAuthGatewayTransport : AuthGatewayTransport {
    @Throws(IOException::class)
    override fun postJson(
        url: String,
        body: String,
    ): AuthGatewayResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.doOutput = true
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty("accept", "application/json")

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // Non-2xx bodies are read from errorStream, falling back to inputStream when
            // errorStream is null, so a 404 body still comes back as text.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }

            return AuthGatewayResponse(
                statusCode = statusCode,
                body = text,
            )
        } finally {
            // Runs on success and failure alike, so the connection is released even when writing
            // or reading throws.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Ten seconds, applied separately to connecting and to reading.
         */
        const val timeoutMillis = 10_000
    }
}
