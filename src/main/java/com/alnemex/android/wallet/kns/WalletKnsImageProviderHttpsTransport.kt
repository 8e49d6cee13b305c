/*
 * Sends one validated POST to a fixed set of image-provider paths over HTTPS and returns the
 * status, content type, a size-capped body and the final URL. execute runs on the IO dispatcher:
 * validateRequest gates the request, a process-wide cookie handler aborts it, connectionFactory
 * opens the connection, and the connection is then configured, written, checked for redirects and
 * size, and read through readBounded. Unexpected exceptions become TransportFailure, while client
 * failures and cancellation pass through unchanged. Once a connection is opened, it is
 * disconnected on every path.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.CookieHandler
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Direct HTTPS image-provider transport.
 */
class WalletKnsImageProviderHttpsTransport internal constructor(
    private val connectionFactory: WalletKnsHttpsConnectionFactory
) : WalletKnsImageProviderHttpTransport {
    override suspend fun execute(
        request: WalletKnsImageProviderHttpRequest
    ): WalletKnsImageProviderHttpResponse =
        withContext(Dispatchers.IO) {
            request.validateRequest()
            // A default CookieHandler would let the platform attach or store cookies outside this
            // request, so its mere presence fails the call.
            if (CookieHandler.getDefault() != null) {
                clientFail(WalletKnsImageProviderClientFailure.AmbientState)
            }
            val connection =
                try {
                    connectionFactory.open(request.url)
                } catch (error: WalletKnsImageProviderClientException) {
                    throw error
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    clientFail(WalletKnsImageProviderClientFailure.TransportFailure)
                }
            try {
                // With redirects not followed, a 3xx arrives as the status and is rejected after
                // the response code is read.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.connectTimeout = TimeoutMillis
                connection.readTimeout = TimeoutMillis
                connection.useCaches = false
                connection.defaultUseCaches = false
                connection.allowUserInteraction = false
                connection.doInput = true
                connection.doOutput = true
                // Fixed-length streaming sends exactly body.size bytes, and validation has already
                // required a non-empty body.
                connection.setFixedLengthStreamingMode(request.body.size)
                // The client never introduces auth or cookie state.
                connection.setRequestProperty("Authorization", "")
                connection.setRequestProperty("Proxy-Authorization", "")
                connection.setRequestProperty("Cookie", "")
                connection.setRequestProperty("Cookie2", "")
                // Validation limits header names to exactly the six required ones, so none of
                // these overwrite the blanked auth and cookie headers above.
                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                connection.outputStream.use { it.write(request.body) }
                val status = connection.responseCode
                if (status in 300..399 ||
                    connection.url.toExternalForm() != request.url.toExternalForm()
                ) {
                    clientFail(WalletKnsImageProviderClientFailure.RedirectRejected)
                }
                // This is -1 when no length is declared, which passes here; readBounded then
                // enforces the same 32,768-byte cap on the bytes actually read.
                val declaredLength = connection.contentLengthLong
                if (declaredLength > 32_768L) {
                    clientFail(WalletKnsImageProviderClientFailure.ResponseTooLarge)
                }
                val stream =
                    if (status >= 400) {
                        connection.errorStream
                    } else {
                        connection.inputStream
                    }
                WalletKnsImageProviderHttpResponse(
                    statusCode = status,
                    contentType = connection.contentType,
                    body = stream?.use { it.readBounded() } ?: ByteArray(0),
                    responseUrl = connection.url
                )
            } catch (error: WalletKnsImageProviderClientException) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                clientFail(WalletKnsImageProviderClientFailure.TransportFailure)
            } finally {
                // Runs after success or any failure, so an opened connection is released on every
                // path.
                connection.disconnect()
            }
        }

    /**
     * Reads in 4,096-byte chunks and fails as soon as the total would pass 32,768. For example,
     * after eight full chunks the output holds 32,768 bytes, so a body of exactly that size is
     * accepted but any further byte fails.
     */
    private fun InputStream.readBounded(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) {
                return output.toByteArray()
            }
            if (output.size() + read > 32_768) {
                clientFail(WalletKnsImageProviderClientFailure.ResponseTooLarge)
            }
            output.write(buffer, 0, read)
        }
    }

    private fun WalletKnsImageProviderHttpRequest.validateRequest() {
        val contentType = headers["Content-Type"].orEmpty()
        // Header keys must equal the required set exactly, with case-sensitive names. A port of -1
        // means the URL names no explicit port. Content-Type must be JSON or pass
        // isMultipartContentType.
        val valid =
            method == "POST" &&
                url.protocol == "https" &&
                url.userInfo == null &&
                url.port == -1 &&
                url.query == null &&
                url.ref == null &&
                url.path in AllowedPaths &&
                body.isNotEmpty() &&
                body.size <= 2_162_688 &&
                headers.keys == RequiredHeaderNames &&
                headers["Accept"] == "application/json" &&
                headers["Accept-Encoding"] == "identity" &&
                headers["Cache-Control"] == "no-store" &&
                headers["Pragma"] == "no-cache" &&
                headers["User-Agent"] == "AlneMex-Android-KNS-Image-Provider-V2" &&
                (
                    contentType == "application/json" ||
                        isMultipartContentType(contentType)
                )
        if (!valid) {
            clientFail(WalletKnsImageProviderClientFailure.InvalidRequest)
        }
    }

    override fun toString(): String = "WalletKnsImageProviderHttpsTransport([redacted])"

    private companion object {
        const val TimeoutMillis = 20_000

        val AllowedPaths =
            setOf(
                "/v1/kns/image/challenge",
                "/v1/kns/image/upload",
                "/v1/kns/image/status"
            )
        val RequiredHeaderNames =
            setOf(
                "Accept",
                "Accept-Encoding",
                "Cache-Control",
                "Content-Type",
                "Pragma",
                "User-Agent"
            )
    }
}
