/*
 * Records an acknowledgement of an identity rotation delivery: the acknowledger, the delivery
 * packet and its digest, the rotation and sequence, the network and the timestamps. The companion
 * holds the type, version, signature-domain and payload-size constants.
 */
package com.alnemex.android.wallet.identity

import com.alnemex.android.core.CoreNetwork

data class WalletIdentityRotationAcknowledgementProof(
    val acknowledgementPacketId: String,
    val acknowledgementExpiresAtMillis: Long,
    val acknowledgementRecipientAddress: String,
    val acknowledgerAddress: String,
    val acknowledgerPublicKeyHex: String,
    val deliveryPacketId: String,
    val deliveryPacketDigestHex: String,
    val rotationId: String,
    val sequence: Long,
    val network: CoreNetwork,
    val acceptedAtMillis: Long,
) {
    fun canonicalUnsignedJson(): String = WalletIdentityRotationAcknowledgementCodec.canonicalJson(this)

    /**
     * Builds the signed text as the domain constant, a newline, then the canonical unsigned JSON,
     * so changing either part changes every signature.
     */
    fun signableMessage(): String = "$SignatureDomain\n${canonicalUnsignedJson()}"

    companion object {
        const val Type = "alnemex_identity_rotation_ack_v1"
        const val Version = 1L
        const val SignatureDomain = "ALNEMEX_IDENTITY_ROTATION_ACK_V1"
        const val MaximumPayloadBytes = 8192
    }
}
