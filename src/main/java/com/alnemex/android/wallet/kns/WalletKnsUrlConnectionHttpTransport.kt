/*
 * Sends a trusted-node request as a single HTTPS POST on the IO dispatcher and returns the status,
 * the body and the final URL. The request is checked first. The connection is then set up without
 * redirects or caching, and the body is streamed with a fixed length. The response is read from
 * the error stream or the input stream through readBounded, which enforces the 64 KiB cap.
 * Failures are reported through clientFail, and the finally block disconnects the connection on
 * every path.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WalletKnsUrlConnectionHttpTransport : WalletKnsTrustedHttpTransport {
    override suspend fun execute(request: WalletKnsTrustedHttpRequest): WalletKnsTrustedHttpResponse {
        return withContext(Dispatchers.IO) {
            // Only POST over https is accepted, with no user info or fragment in the URL and a
            // body of at most 1,048,576 bytes; anything else is reported as InvalidEndpoint before
            // any connection is opened.
            if (
                request.method != "POST" ||
                request.url.protocol.lowercase(Locale.ROOT) != "https" ||
                request.url.userInfo != null ||
                request.url.ref != null ||
                request.body.size > 1024 * 1024
            ) {
                clientFail(WalletKnsTrustedRestNodeFailure.InvalidEndpoint)
            }
            // A connection that is not an HttpsURLConnection is also reported as an invalid
            // endpoint.
            val connection = request.url.openConnection() as? HttpsURLConnection
                ?: clientFail(WalletKnsTrustedRestNodeFailure.InvalidEndpoint)
            try {
                // Redirects are not followed, so a 3xx status reaches the check below instead of
                // silently moving to another URL.
                connection.instanceFollowRedirects = false
                connection.requestMethod = request.method
                connection.connectTimeout = RequestTimeoutMillis
                connection.readTimeout = ResourceTimeoutMillis
                connection.useCaches = false
                connection.defaultUseCaches = false
                connection.doInput = true
                connection.doOutput = true
                // Fixed-length mode sends the known body size as the content length, so the body
                // must be written in exactly that many bytes.
                connection.setFixedLengthStreamingMode(request.body.size)
                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                connection.outputStream.use { stream -> stream.write(request.body) }

                val status = connection.responseCode
                // Redirects and responses from a different endpoint are rejected
                if (status in 300..399 || connection.url.toExternalForm() != request.url.toExternalForm()) {
                    clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
                }
                // A declared length over the cap fails before reading; an unknown length gives -1
                // and is left to readBounded.
                if (connection.contentLengthLong > MaximumResponseBytes) {
                    clientFail(WalletKnsTrustedRestNodeFailure.ResponseTooLarge)
                }
                // Statuses of 400 and above are read from the error stream; if the chosen stream
                // is null, the body is empty.
                val body = (if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    connection.errorStream
                } else {
                    connection.inputStream
                })?.use(::readBounded) ?: ByteArray(0)
                WalletKnsTrustedHttpResponse(status, body, connection.url)
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun readBounded(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The check comes before the write, so the output never exceeds the cap: 60,000 bytes
            // held plus an 8,192-byte read is 68,192, which is over 65,536 and fails.
            if (output.size() + read > MaximumResponseBytes) {
                clientFail(WalletKnsTrustedRestNodeFailure.ResponseTooLarge)
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private companion object {
        const val RequestTimeoutMillis = 20_000
        const val ResourceTimeoutMillis = 25_000
        /**
         * 65,536 bytes, applied both to the declared content length and to the bytes actually
         * read.
         */
        const val MaximumResponseBytes = 64 * 1024
    }
}
