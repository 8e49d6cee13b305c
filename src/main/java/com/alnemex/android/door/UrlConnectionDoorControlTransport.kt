/*
 * Posts a JSON body over HttpURLConnection and returns the status code with the full response
 * text. The body is written as UTF-8 before the status is read. Once the connection is opened, a
 * finally block disconnects it even if writing or reading throws.
 */
package com.alnemex.android.door

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL

class UrlConnectionDoorControlTransport : DoorControlTransport {
    @Throws(MalformedURLException::class, ProtocolException::class)
    override fun postJson(url: String, body: String): DoorControlResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            doOutput = true
            setRequestProperty("content-type", "application/json")
            setRequestProperty("accept", "application/json")
        }
        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(charset = Charsets.UTF_8))
            }
            val statusCode = connection.responseCode
            // For non-2xx codes the body is read from errorStream, and inputStream is tried if
            // there is none.
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: connection.inputStream
            }
            val responseText = stream.bufferedReader().use { reader -> reader.readText() }
            return DoorControlResponse(statusCode = statusCode, body = responseText)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * 22 seconds, used for both the connect and read timeouts.
         */
        const val timeoutMillis = 22_000
    }
}
