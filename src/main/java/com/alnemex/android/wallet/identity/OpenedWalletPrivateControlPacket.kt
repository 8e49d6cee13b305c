/*
 * Immutable pair holding a delivery packet and its plaintext string.
 */
package com.alnemex.android.wallet.identity

data class OpenedWalletPrivateControlPacket(
    val packet: WalletIdentityRotationDeliveryPacket,
    val plaintext: String
)
