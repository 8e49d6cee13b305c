/*
 * Carries a network, address, public key hex and wallet binding hash together as one value.
 */
package com.alnemex.android.wallet

data class WalletGuardIdentity(
    val network: String,
    val address: String,
    val publicKeyHex: String,
    val walletBindingHash: String,
)
