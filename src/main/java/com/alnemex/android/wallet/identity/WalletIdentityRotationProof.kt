/*
 * Holds the fields of an identity rotation that the old identity signs, and builds the exact text
 * to sign: the signature domain, a newline, then the codec's canonical JSON of these fields.
 * Companion constants set grace limits, future clock skew and payload size.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

/**
 * Secret-free payload signed by the currently trusted contact identity.
 */
data class WalletIdentityRotationProof(
    val rotationId: String,
    val network: CoreNetwork,
    val sequence: Long,
    val oldIdentityAddress: String,
    val oldIdentityPublicKeyHex: String,
    val newIdentityAddress: String,
    val newIdentityPublicKeyHex: String,
    val issuedAtMillis: Long,
    val graceUntilMillis: Long,
    val nonce: String
) {
    fun canonicalUnsignedJson(): String = WalletIdentityRotationCodec.canonicalJson(this)
    /**
     * The domain line keeps this signature from matching a message signed for another purpose with
     * the same key.
     */
    fun signableMessage(): String = "$SignatureDomain\n${canonicalUnsignedJson()}"

    companion object {
        const val Type = "alnemex_identity_rotation_v1"
        const val Version = 1L
        const val SignatureDomain = "ALNEMEX_IDENTITY_ROTATION_V1"
        /**
         * One hour, 3,600,000 ms; the maximum below is 90 days, 7,776,000,000 ms.
         */
        const val MinimumGraceMillis = 60L * 60L * 1_000L
        const val MaximumGraceMillis = 90L * 24L * 60L * 60L * 1_000L
        const val MaximumFutureSkewMillis = 5L * 60L * 1_000L
        const val MaximumPayloadBytes = 8192
    }
}
