/*
 * Pairs a rotation delivery packet with a canonical JSON string.
 */
package com.alnemex.android.wallet.identity

data class PreparedWalletIdentityRotationDelivery(
    val packet: WalletIdentityRotationDeliveryPacket,
    val canonicalPacketJson: String
)
