/*
 * Holds a rotation delivery packet beside a canonical JSON string.
 */
package com.alnemex.android.wallet.identity

data class PreparedWalletPrivateControlPacket(
    val packet: WalletIdentityRotationDeliveryPacket,
    val canonicalPacketJson: String
)
