/*
 * Describes an image upload for a KNS profile field and turns it into a signable form. Every
 * instance is checked against the static rules in init, so an object that breaks them cannot be
 * built and construction throws a WalletKnsMediaException. validateFreshness adds the time-window
 * check against a caller-supplied clock. The text to sign is built in three steps: canonicalJson
 * produces deterministic JSON, signingMessage puts the domain tag in front of it, and
 * descriptorSha256 hashes that message.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.WalletAddressRoute

data class WalletKnsMediaDescriptor(
    val version: Int = Version,
    val kind: WalletKnsMediaKind,
    val assetId: String,
    val requestId: String,
    val mimeType: String,
    val byteCount: Int,
    val width: Int,
    val height: Int,
    val mediaSha256: String,
    val replacesMediaSha256: String?,
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val nonce: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
) {
    init {
        validateStaticContract()
    }

    /**
     * Runs the same static checks as init again and returns this, so it can be chained.
     */
    fun validateStatic(): WalletKnsMediaDescriptor = also { validateStaticContract() }

    /**
     * The validity window is half-open. With createdAtMillis 1000 and expiresAtMillis 121000, a
     * nowMillis of 1000 passes, while 999 or 121000 fails as Expired.
     */
    fun validateFreshness(nowMillis: Long): WalletKnsMediaDescriptor {
        validateStaticContract()
        if (nowMillis < createdAtMillis || nowMillis >= expiresAtMillis) {
            failMedia(WalletKnsMediaFailure.Expired)
        }
        return this
    }

    /**
     * Alias for validateFreshness, which already includes the static checks.
     */
    fun validate(nowMillis: Long): WalletKnsMediaDescriptor = validateFreshness(nowMillis)

    /**
     * Fields are written in exactly this list order, which is alphabetical by key, because
     * mediaCanonicalObject does not sort them; reordering entries changes the signed bytes and the
     * hash. A null replacesMediaSha256 is still emitted as an explicit null rather than being left
     * out.
     */
    fun canonicalJson(): String = mediaCanonicalObject(
        listOf(
            "asset_id" to MediaCanonicalValue.Text(assetId),
            "audience" to MediaCanonicalValue.Text(Audience),
            "byte_count" to MediaCanonicalValue.Integer(byteCount.toLong()),
            "created_at_millis" to MediaCanonicalValue.Integer(createdAtMillis),
            "expires_at_millis" to MediaCanonicalValue.Integer(expiresAtMillis),
            "field_key" to MediaCanonicalValue.Text(kind.profileFieldKey.rawName),
            "height" to MediaCanonicalValue.Integer(height.toLong()),
            "identity_sequence" to MediaCanonicalValue.Integer(identitySequence),
            "media_sha256" to MediaCanonicalValue.Text(mediaSha256),
            "mime_type" to MediaCanonicalValue.Text(mimeType),
            "network" to MediaCanonicalValue.Text(ownerRoute.network.wireName),
            "nonce" to MediaCanonicalValue.Text(nonce),
            "owner_account" to MediaCanonicalValue.Integer(ownerRoute.account.toLong()),
            "owner_address" to MediaCanonicalValue.Text(ownerRoute.address),
            "owner_chain" to MediaCanonicalValue.Integer(ownerRoute.chain.toLong()),
            "owner_effective_context" to MediaCanonicalValue.Text(ownerRoute.effectiveContext.wireValue),
            "owner_index" to MediaCanonicalValue.Integer(ownerRoute.index.toLong()),
            "owner_public_key" to MediaCanonicalValue.Text(ownerRoute.publicKeyHex),
            "owner_requested_context" to MediaCanonicalValue.Text(ownerRoute.requestedContext.wireValue),
            "owner_source" to MediaCanonicalValue.Text(ownerRoute.source.wireValue),
            "owner_surface" to MediaCanonicalValue.Text(ownerRoute.surface.wireValue),
            "replaces_media_sha256" to (replacesMediaSha256?.let(MediaCanonicalValue::Text)
                ?: MediaCanonicalValue.Null),
            "request_id" to MediaCanonicalValue.Text(requestId),
            "upload_type" to MediaCanonicalValue.Text(kind.wireValue),
            "version" to MediaCanonicalValue.Integer(version.toLong()),
            "width" to MediaCanonicalValue.Integer(width.toLong()),
        ),
    )

    /**
     * The domain tag and a newline are placed before the JSON, so both the signature and
     * descriptorSha256 cover the domain as well as the fields.
     */
    fun signingMessage(): String = "$SignatureDomain\n${canonicalJson()}"

    fun descriptorSha256(): String = Hashing.sha256Hex(signingMessage())

    private fun validateStaticContract() {
        // Only the current Version is accepted.
        if (version != Version) failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        if (!WalletKnsRouteValidator.isCommunication(ownerRoute)) failMedia(WalletKnsMediaFailure.InvalidOwner)
        if (mimeType != "image/jpeg") failMedia(WalletKnsMediaFailure.UnsupportedMimeType)
        // byteCount must be between 1 and the per-kind maximum, inclusive.
        if (byteCount <= 0 || byteCount > kind.maximumByteCount) failMedia(WalletKnsMediaFailure.MediaTooLarge)
        // Each side must be between 1 and kind.maximumSidePixels.
        if (
            width <= 0 ||
            height <= 0 ||
            width > kind.maximumSidePixels ||
            height > kind.maximumSidePixels
        ) {
            failMedia(WalletKnsMediaFailure.DimensionsTooLarge)
        }
        val canonicalAssetId = assetId.trim()
        // assetId must be non-empty and already trimmed, must contain no control characters, and
        // must be at most 256 bytes when encoded as UTF-8. The limit counts bytes, not chars: 100
        // three-byte characters make 300 bytes and are rejected.
        if (
            assetId != canonicalAssetId ||
            assetId.isEmpty() ||
            assetId.toByteArray(Charsets.UTF_8).size > 256 ||
            assetId.any(Char::isISOControl)
        ) {
            failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        }
        if (!isCanonicalMediaRequestId(requestId)) failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        if (!isLowerMediaHex(mediaSha256, 64)) {
            failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        }
        // A replacement hash must be 64 lowercase hex characters and must differ from the new
        // media hash.
        replacesMediaSha256?.let { hash ->
            if (
                !isLowerMediaHex(hash, 64) || hash == mediaSha256
            ) {
                failMedia(WalletKnsMediaFailure.InvalidDescriptor)
            }
        }
        if (identitySequence < 0L || !isLowerMediaHex(nonce, 64)) {
            failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        }
        // The lifetime must be positive and at most MaximumTtlMillis. For example, created at 1000
        // and expiring at 121001 gives a 120001 ms lifetime and is rejected.
        if (
            createdAtMillis <= 0L ||
            expiresAtMillis <= createdAtMillis ||
            expiresAtMillis - createdAtMillis > MaximumTtlMillis
        ) {
            failMedia(WalletKnsMediaFailure.InvalidDescriptor)
        }
    }

    companion object {
        const val Version: Int = 1
        const val Audience: String = "alnemex-wallet-v2-kns-image-upload"
        const val SignatureDomain: String = "ALNEMEX_KNS_IMAGE_UPLOAD_V1"
        const val MaximumTtlMillis: Long = 120_000L
    }
}
