/*
 * Holds the fields a media upload response echoes back. validatedUri checks them against the given
 * descriptor and authorization, then checks the image URL against an https host allowlist. Any
 * field or timing mismatch fails with ResponseMismatch, and any broken URL rule fails with
 * UnsafeUrl. On success it returns the parsed URI.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import java.net.URI
import java.util.Locale

data class WalletKnsMediaUploadResponse(
    val descriptorSha256: String,
    val mediaSha256: String,
    val ownerAddress: String,
    val assetId: String,
    val requestId: String,
    val kind: WalletKnsMediaKind,
    val network: CoreNetwork,
    val nonce: String,
    val authorizationId: String,
    val authorizationExpiresAtMillis: Long,
    val acceptedAtMillis: Long,
    val receiptId: String,
    val providerProofSha256: String,
    val imageUrl: String,
) {
    fun validatedUri(
        descriptor: WalletKnsMediaDescriptor,
        authorization: WalletKnsMediaAuthorization,
        receivedAtMillis: Long,
        allowedHosts: Set<String>,
    ): URI {
        descriptor.validateStatic()
        authorization.validateStatic(descriptor)
        // An unparseable URL is reported as ResponseMismatch, not UnsafeUrl, because parsing runs
        // before every other check.
        val uri = runCatching { URI(imageUrl) }.getOrElse { failMedia(WalletKnsMediaFailure.ResponseMismatch) }
        // Locale.US keeps lowercasing independent of the device locale, so host matching is
        // case-insensitive.
        val normalizedHosts = allowedHosts.mapTo(mutableSetOf()) { it.lowercase(Locale.US) }
        // Timing example: authorized at 1000 and expiring at 5000, acceptance at 4999 passes but
        // 5000 fails. A receivedAtMillis of 4998 with acceptance at 4999 also fails.
        if (
            descriptorSha256 != descriptor.descriptorSha256() ||
            mediaSha256 != descriptor.mediaSha256 ||
            ownerAddress != descriptor.ownerRoute.address ||
            assetId != descriptor.assetId ||
            requestId != descriptor.requestId ||
            kind != descriptor.kind ||
            network != descriptor.ownerRoute.network ||
            nonce != descriptor.nonce ||
            authorizationId != authorization.authorizationId ||
            authorizationExpiresAtMillis != authorization.expiresAtMillis ||
            acceptedAtMillis < authorization.authorizedAtMillis ||
            acceptedAtMillis >= authorization.expiresAtMillis ||
            receivedAtMillis < acceptedAtMillis ||
            !receiptId.isCanonicalMediaUuid() ||
            !providerProofSha256.isLowerMediaHex(64)
        ) {
            failMedia(WalletKnsMediaFailure.ResponseMismatch)
        }
        // These checks run only after the field checks. An empty allowlist rejects every URL. The
        // URL must also avoid surrounding whitespace, stay within 2048 UTF-8 bytes, use only the
        // default or 443 port, and have a path other than empty or "/".
        if (
            normalizedHosts.isEmpty() ||
            imageUrl != imageUrl.trim() ||
            imageUrl.toByteArray(Charsets.UTF_8).size > 2048 ||
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.fragment != null ||
            uri.rawQuery != null ||
            (uri.port != -1 && uri.port != 443) ||
            uri.host.lowercase(Locale.US) !in normalizedHosts ||
            uri.rawPath.isNullOrEmpty() ||
            uri.rawPath == "/"
        ) {
            failMedia(WalletKnsMediaFailure.UnsafeUrl)
        }
        return uri
    }
}
