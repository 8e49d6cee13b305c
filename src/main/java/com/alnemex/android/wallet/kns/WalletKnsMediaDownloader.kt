/*
 * Fetches one JPEG described by a ticket and returns it as a decoded bitmap only after every check
 * passes. download first checks the ticket's time window, origin, limits, hashes and URL host
 * against the endpoint. It then sends an uncached identity GET capped at the ticket's byte count
 * and checks the status, final URL, headers, size and SHA-256 before passing the bytes to the
 * content verifier. The gate is checked before the request, after the response, and again after
 * decoding, so turning it off mid-flight discards the result. A decoded bitmap that is then
 * rejected is recycled before failing.
 */
package com.alnemex.android.wallet.kns

import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Downloads one exact immutable JPEG target, capping the response at the ticket's byte count.
 */
class WalletKnsMediaDownloader(
    private val endpoint: WalletKnsImageProviderEndpoint,
    private val gate: WalletKnsMediaDownloadGate = WalletKnsMediaDownloadGate.disabled,
    private val transport: WalletKnsMediaDownloadHttpTransport = WalletKnsMediaDownloadHttpsTransport(),
    private val contentVerifier: WalletKnsMediaContentVerifier = WalletKnsMediaBitmapContentVerifier,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Each failed check calls downloadFail, which returns Nothing, so no later step runs once one
     * check fails.
     */
    suspend fun download(ticket: WalletKnsMediaDownloadTicket): WalletKnsVerifiedRenderableMedia {
        requireGate()
        val url = validatedUrl(ticket)
        val response = transport.execute(request(url), ticket.byteCount)
        // Stops here if the coroutine was cancelled while the transport ran, before any of the
        // body is inspected.
        currentCoroutineContext().ensureActive()
        requireGate()

        if (response.statusCode != HttpStatus.OK) downloadFail(WalletKnsMediaDownloadFailure.UnexpectedStatus)
        // Rejects any response whose reported URL differs from the one requested, such as a
        // redirect target.
        if (response.responseUrl.toExternalForm() != url.toExternalForm()) downloadFail(WalletKnsMediaDownloadFailure.InvalidResponse)
        if (response.contentType?.lowercase(Locale.US) != "image/jpeg") {
            downloadFail(WalletKnsMediaDownloadFailure.InvalidContentType)
        }
        // A missing Content-Encoding passes. A present one must be identity in any letter case, so
        // "IDENTITY" passes and "gzip" fails.
        response.contentEncoding?.lowercase(Locale.US)?.let { encoding ->
            if (encoding != "identity") downloadFail(WalletKnsMediaDownloadFailure.InvalidContentEncoding)
        }
        // A missing Content-Length passes, because the body length is still checked exactly on the
        // next step.
        response.contentLength?.let { length ->
            if (length != ticket.byteCount.toLong()) downloadFail(WalletKnsMediaDownloadFailure.InvalidContentLength)
        }
        // Binds the bytes to the ticket: with byteCount 50000, a 49999-byte body fails even before
        // hashing.
        if (response.body.size != ticket.byteCount || sha256Hex(response.body) != ticket.mediaSha256) {
            downloadFail(WalletKnsMediaDownloadFailure.ContentMismatch)
        }
        val image = contentVerifier.verify(
            data = response.body,
            expectedWidth = ticket.width,
            expectedHeight = ticket.height,
            maximumSidePixels = ticket.kind.maximumSidePixels,
        )
        // The decoded size is checked again here, and the bitmap is recycled because it will not
        // be returned.
        if (image.width != ticket.width || image.height != ticket.height) {
            image.bitmap.recycle()
            downloadFail(WalletKnsMediaDownloadFailure.ContentMismatch)
        }

        // This last gate check covers the gate being turned off while decoding ran.
        if (!gate.isDownloadEnabled()) {
            image.bitmap.recycle()
            downloadFail(WalletKnsMediaDownloadFailure.FeatureDisabled)
        }
        return WalletKnsVerifiedRenderableMedia(
            bitmap = image.bitmap,
            kind = ticket.kind,
            width = image.width,
            height = image.height,
            mediaSha256 = ticket.mediaSha256,
            referenceSha256 = ticket.referenceSha256,
        )
    }

    /**
     * Keeps the endpoint and the other collaborators out of logs and string output.
     */
    override fun toString(): String = "WalletKnsMediaDownloader(configuration=[redacted])"

    private fun requireGate() {
        if (!gate.isDownloadEnabled()) downloadFail(WalletKnsMediaDownloadFailure.FeatureDisabled)
    }

    private fun validatedUrl(ticket: WalletKnsMediaDownloadTicket): URL {
        // The time must be positive and fall in [issuedAt, retainedUntil). With issued 1000 and
        // retained 2000, 1999 passes and 2000 fails.
        val requestTime = nowMillis()
        if (!ticket.hasValidProvenance() || requestTime <= 0L ||
            requestTime < ticket.issuedAtMillis || requestTime >= ticket.retainedUntilMillis
        ) {
            downloadFail(WalletKnsMediaDownloadFailure.InvalidTicket)
        }
        // A string that URI cannot parse becomes UnsafeUrl.
        val uri = runCatching { URI(ticket.immutableMediaUrl) }.getOrNull()
            ?: downloadFail(WalletKnsMediaDownloadFailure.UnsafeUrl)
        // Hosts are lowercased on both sides, so the comparison ignores case.
        val trustedHosts = endpoint.immutableMediaHosts.map { it.lowercase(Locale.US) }.toSet()
        // The limits come from the ticket's kind. For Avatar, byteCount must be in 1..1048576 and
        // each side in 1..1024.
        if (ticket.providerOrigin != endpoint.origin ||
            ticket.byteCount !in 1..ticket.kind.maximumByteCount ||
            ticket.width !in 1..ticket.kind.maximumSidePixels ||
            ticket.height !in 1..ticket.kind.maximumSidePixels ||
            !isLowerMediaHex(ticket.mediaSha256, 64) ||
            !isLowerMediaHex(ticket.referenceSha256, 64) ||
            ticket.immutableMediaUrl != ticket.immutableMediaUrl.trim() ||
            ticket.immutableMediaUrl.toByteArray(Charsets.UTF_8).size > 2048 ||
            !isSafeDownloadUri(uri) ||
            uri.host.lowercase(Locale.US) !in trustedHosts
        ) {
            downloadFail(WalletKnsMediaDownloadFailure.UnsafeUrl)
        }
        // toURL can throw, for example for a relative URI or an unknown protocol, and that is
        // reported as UnsafeUrl.
        return runCatching { uri.toURL() }.getOrElse { downloadFail(WalletKnsMediaDownloadFailure.UnsafeUrl) }
    }

    /**
     * The headers ask for an uncompressed JPEG that caches do not serve or keep.
     */
    private fun request(url: URL) = WalletKnsMediaDownloadHttpRequest(
        url = url,
        method = "GET",
        headers = linkedMapOf(
            "Accept" to "image/jpeg",
            "Accept-Encoding" to "identity",
            "Cache-Control" to "no-store",
            "Pragma" to "no-cache",
        ),
    )

    private companion object {
        object HttpStatus {
            const val OK = 200
        }
    }
}
