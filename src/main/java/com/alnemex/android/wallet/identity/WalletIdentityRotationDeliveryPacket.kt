/*
 * Holds one identity-rotation delivery packet: recipient address, creation and expiry times, and
 * an encrypted payload. WalletIdentityRotationDeliveryCodec handles both JSON writing and parsing.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRotationDeliveryPacket(
    val packetId: String,
    val recipientAddress: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val encrypted: WalletIdentityRotationEncryptedPayload
) {
    fun canonicalJson(): String = WalletIdentityRotationDeliveryCodec.canonicalJson(this)

    companion object {
        const val Type = "alnemex_private_control_packet_v1"
        const val Version = 1L
        // 40 * 1024 is 40960 bytes.
        const val MaximumPacketBytes = 40 * 1024

        fun parseCanonicalJson(raw: String): WalletIdentityRotationDeliveryPacket =
            WalletIdentityRotationDeliveryCodec.parseCanonicalPacket(raw)
    }
}
