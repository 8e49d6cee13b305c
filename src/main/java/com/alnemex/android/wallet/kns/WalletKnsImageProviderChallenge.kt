/*
 * Holds an image provider challenge and the hex signature over it. canonicalJson puts every field
 * except the signature into one ordered object. signingMessage puts a versioned label in front of
 * that text, and wireJson pairs the same text with the signature. All times are millisecond values
 * carried as integers.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsImageProviderChallenge(
    val audience: String,
    val authorizationExpiresAtMillis: Long,
    val authorizationId: String,
    val challengeId: String,
    val descriptorSha256: String,
    val expiresAtMillis: Long,
    val issuedAtMillis: Long,
    val mediaSha256: String,
    val providerIdempotencyId: String,
    val providerKeyId: String,
    val providerNonce: String,
    val providerOrigin: String,
    val requestId: String,
    val version: Int,
    val signatureHex: String
) {
    /**
     * Every field except signatureHex goes in, with keys already in ascending order. The Int
     * version is widened to Long, so all numbers use the same Integer case.
     */
    fun canonicalJson(): String =
        providerCanonicalObject(
            listOf(
                "audience" to ProviderCanonicalValue.Text(audience),
                "authorization_expires_at_millis" to
                    ProviderCanonicalValue.Integer(authorizationExpiresAtMillis),
                "authorization_id" to ProviderCanonicalValue.Text(authorizationId),
                "challenge_id" to ProviderCanonicalValue.Text(challengeId),
                "descriptor_sha256" to ProviderCanonicalValue.Text(descriptorSha256),
                "expires_at_millis" to ProviderCanonicalValue.Integer(expiresAtMillis),
                "issued_at_millis" to ProviderCanonicalValue.Integer(issuedAtMillis),
                "media_sha256" to ProviderCanonicalValue.Text(mediaSha256),
                "provider_idempotency_id" to
                    ProviderCanonicalValue.Text(providerIdempotencyId),
                "provider_key_id" to ProviderCanonicalValue.Text(providerKeyId),
                "provider_nonce" to ProviderCanonicalValue.Text(providerNonce),
                "provider_origin" to ProviderCanonicalValue.Text(providerOrigin),
                "request_id" to ProviderCanonicalValue.Text(requestId),
                "version" to ProviderCanonicalValue.Integer(version.toLong())
            )
        )

    /**
     * The label and newline come before the JSON, so changing any field, key name or entry changes
     * the signed bytes.
     */
    fun signingMessage(): String =
        "ALNEMEX_KNS_IMAGE_PROVIDER_CHALLENGE_V1\n" + canonicalJson()

    /**
     * Built from the same canonicalJson, so the payload sent matches the signed text.
     */
    fun wireJson(): String =
        providerSignedWireJson(canonicalJson(), signatureHex)

    /**
     * Replaces the generated data-class text, which would print the nonce, the IDs and the
     * signature.
     */
    override fun toString(): String =
        "WalletKnsImageProviderChallenge(payload=[redacted], signature=[redacted])"
}
