/*
 * Pairs a wallet binding hash with the revision claimed for it.
 */
package com.alnemex.android.wallet

data class WalletRevisionCandidate(
    val walletBindingHash: String,
    val walletRevision: Long
)
