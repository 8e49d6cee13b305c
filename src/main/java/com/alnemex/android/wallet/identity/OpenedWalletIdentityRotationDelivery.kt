/*
 * Immutable pair holding a rotation delivery packet together with its envelope.
 */
package com.alnemex.android.wallet.identity

data class OpenedWalletIdentityRotationDelivery(
    val packet: WalletIdentityRotationDeliveryPacket,
    val envelope: WalletIdentityRotationEnvelope
)
