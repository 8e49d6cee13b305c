/*
 * Performs a media download GET on the IO dispatcher and keeps both the request and the reply to a
 * fixed shape. execute validates the request and refuses to run while a default CookieHandler is
 * installed. It then opens a connection from the injected factory and turns off redirects and
 * caches. It rejects any redirect and any declared length over the cap, and readBounded keeps the
 * body within that cap. Download failures and cancellation pass through unchanged, other
 * exceptions become TransportFailure, and the connection is disconnected on every path once
 * opened.
 */
package com.alnemex.android.wallet.kns

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.CookieHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

public class WalletKnsMediaDownloadHttpsTransport public constructor(
    private val connectionFactory: WalletKnsHttpsConnectionFactory =
        WalletKnsPlatformHttpsConnectionFactory,
) : WalletKnsMediaDownloadHttpTransport {

    override suspend fun execute(
        request: WalletKnsMediaDownloadHttpRequest,
        maximumResponseBytes: Int,
    ): WalletKnsMediaDownloadHttpResponse = withContext(Dispatchers.IO) {
        validateRequest(request, maximumResponseBytes)
        // An installed default CookieHandler could add stored cookies to the request, so its
        // presence alone fails with AmbientState before anything opens.
        if (CookieHandler.getDefault() != null) {
            downloadFail(WalletKnsMediaDownloadFailure.AmbientState)
        }
        // Catch order matters: download failures and cancellation are rethrown as they are, and
        // only other exceptions from opening become TransportFailure.
        val connection = try {
            connectionFactory.open(request.url)
        } catch (exception: WalletKnsMediaDownloadException) {
            throw exception
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            downloadFail(WalletKnsMediaDownloadFailure.TransportFailure)
        }
        try {
            connection.apply {
                instanceFollowRedirects = false
                requestMethod = "GET"
                connectTimeout = TimeoutMillis
                readTimeout = TimeoutMillis
                useCaches = false
                defaultUseCaches = false
                allowUserInteraction = false
                doInput = true
                doOutput = false
                // Blank out credential and cookie headers so nothing ambient is sent.
                setRequestProperty("Authorization", "")
                setRequestProperty("Proxy-Authorization", "")
                setRequestProperty("Cookie", "")
                setRequestProperty("Cookie2", "")
                // Caller headers go on last; validateRequest already required them to equal
                // RequiredHeaders, so exactly those four are sent.
                request.headers.forEach { (name, value) ->
                    setRequestProperty(name, value)
                }
            }

            val statusCode = connection.responseCode
            val finalUrl = connection.url
            // Any 3xx, or a final URL whose text differs from the requested one, fails; a 302 is
            // rejected even though it was not followed.
            if (statusCode in 300..399 ||
                finalUrl.toExternalForm() != request.url.toExternalForm()
            ) {
                downloadFail(WalletKnsMediaDownloadFailure.RedirectRejected)
            }

            // A missing Content-Length gives -1, which takeIf turns into null. With a cap of
            // 1,048,576, a declared 2,000,000 fails here before any body is read.
            val declaredLength = connection.getHeaderFieldLong("Content-Length", -1L)
                .takeIf { it >= 0L }
            if (declaredLength != null && declaredLength > maximumResponseBytes) {
                downloadFail(WalletKnsMediaDownloadFailure.ResponseTooLarge)
            }
            // From status 400 up, the error stream is read; a null stream gives an empty body.
            val body = (if (statusCode >= 400) connection.errorStream else connection.inputStream)
                ?.use { stream -> readBounded(stream, maximumResponseBytes) }
                ?: ByteArray(0)

            WalletKnsMediaDownloadHttpResponse(
                statusCode = statusCode,
                body = body,
                responseUrl = finalUrl,
                contentType = connection.contentType,
                contentEncoding = connection.contentEncoding,
                contentLength = declaredLength,
            )
        } catch (exception: WalletKnsMediaDownloadException) {
            throw exception
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            downloadFail(WalletKnsMediaDownloadFailure.TransportFailure)
        } finally {
            // Runs on success and on every failure after the connection opened.
            connection.disconnect()
        }
    }

    private fun validateRequest(
        request: WalletKnsMediaDownloadHttpRequest,
        maximumResponseBytes: Int,
    ) {
        // A URL that cannot become a URI fails with InvalidRequest.
        val uri = request.url.runCatching { toURI() }.getOrNull()
            ?: downloadFail(WalletKnsMediaDownloadFailure.InvalidRequest)
        if (maximumResponseBytes !in 1..2_097_152 ||
            request.method != "GET" ||
            !isSafeDownloadUri(uri)
        ) {
            downloadFail(WalletKnsMediaDownloadFailure.InvalidRequest)
        }
        // Map equality ignores entry order but needs exactly these four names and values; any
        // extra, missing or changed header fails.
        if (request.headers != RequiredHeaders) {
            downloadFail(WalletKnsMediaDownloadFailure.InvalidRequest)
        }
    }

    private suspend fun readBounded(
        stream: InputStream,
        maximumBytes: Int,
    ): ByteArray {
        // The starting capacity is at most 16 KiB; a cap of 2,097,152 starts at 16,384 and grows
        // as needed.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 16 * 1024))
        val buffer = ByteArray(8 * 1024)
        while (true) {
            // Cancellation is checked before each 8 KiB read.
            coroutineContext.ensureActive()
            val read = stream.read(buffer)
            if (read < 0) {
                break
            }
            // Checked before writing, so the body may equal the cap but not pass it: with a cap of
            // 1,024, 1,000 buffered plus a 100-byte read fails.
            if (output.size() + read > maximumBytes) {
                downloadFail(WalletKnsMediaDownloadFailure.ResponseTooLarge)
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    override fun toString(): String =
        "WalletKnsMediaDownloadHttpsTransport(configuration=[redacted])"

    private companion object {
        const val TimeoutMillis: Int = 20_000
        val RequiredHeaders: LinkedHashMap<String, String> = linkedMapOf(
            "Accept" to "image/jpeg",
            "Accept-Encoding" to "identity",
            "Cache-Control" to "no-store",
            "Pragma" to "no-cache",
        )
    }
}
