/*
 * Holds the receipt an image provider signs after accepting an uploaded media asset: the signed
 * fields plus a hex signature over them. canonicalJson builds the signed payload. signingMessage
 * puts a fixed tag in front of that payload to form the text to verify. wireJson pairs the same
 * payload with signatureHex, which is left out of the payload itself.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsImageProviderReceipt(
    val acceptedAtMillis: Long,
    val assetId: String,
    val audience: String,
    val authorizationExpiresAtMillis: Long,
    val authorizationId: String,
    val challengeId: String,
    val descriptorSha256: String,
    val imageUrl: String,
    val kind: WalletKnsMediaKind,
    val mediaSha256: String,
    val network: CoreNetwork,
    val nonce: String,
    val ownerAddress: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerOrigin: String,
    val receiptId: String,
    val requestId: String,
    val version: Int,
    val signatureHex: String,
) {
    /**
     * Entries are listed in ascending key order. Enum fields go out as their wireValue or
     * wireName, and version is widened to Long. signatureHex is left out so that the signature
     * never covers itself. Adding, renaming or retyping an entry changes the signed bytes, so
     * signatures made over the old form would no longer match.
     */
    fun canonicalJson(): String = providerCanonicalObject(
        listOf(
            "accepted_at_millis" to ProviderCanonicalValue.Integer(acceptedAtMillis),
            "asset_id" to ProviderCanonicalValue.Text(assetId),
            "audience" to ProviderCanonicalValue.Text(audience),
            "authorization_expires_at_millis" to ProviderCanonicalValue.Integer(authorizationExpiresAtMillis),
            "authorization_id" to ProviderCanonicalValue.Text(authorizationId),
            "challenge_id" to ProviderCanonicalValue.Text(challengeId),
            "descriptor_sha256" to ProviderCanonicalValue.Text(descriptorSha256),
            "image_url" to ProviderCanonicalValue.Text(imageUrl),
            "kind" to ProviderCanonicalValue.Text(kind.wireValue),
            "media_sha256" to ProviderCanonicalValue.Text(mediaSha256),
            "network" to ProviderCanonicalValue.Text(network.wireName),
            "nonce" to ProviderCanonicalValue.Text(nonce),
            "owner_address" to ProviderCanonicalValue.Text(ownerAddress),
            "provider_idempotency_id" to ProviderCanonicalValue.Text(providerIdempotencyId),
            "provider_key_id" to ProviderCanonicalValue.Text(providerKeyId),
            "provider_origin" to ProviderCanonicalValue.Text(providerOrigin),
            "receipt_id" to ProviderCanonicalValue.Text(receiptId),
            "request_id" to ProviderCanonicalValue.Text(requestId),
            "version" to ProviderCanonicalValue.Integer(version.toLong()),
        ),
    )

    /**
     * The tag line sets this message apart from other signed texts. Changing it makes every
     * existing signature fail to verify.
     */
    fun signingMessage(): String = "ALNEMEX_KNS_IMAGE_PROVIDER_RECEIPT_V1\n${canonicalJson()}"

    fun wireJson(): String = providerSignedWireJson(canonicalJson(), signatureHex)

    /**
     * Replaces the data class default so that logs show neither field values nor the signature.
     */
    override fun toString(): String = "WalletKnsImageProviderReceipt(payload=[redacted], signature=[redacted])"
}
