/*
 * Pairs a recipient identity address with its public key in hex.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityRotationDeliveryRecipient(
    val identityAddress: String,
    val identityPublicKeyHex: String
)
