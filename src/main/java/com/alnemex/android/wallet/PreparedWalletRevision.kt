/*
 * Couples a wallet guard identity with a Long wallet revision value.
 */
package com.alnemex.android.wallet

data class PreparedWalletRevision(
    val identity: WalletGuardIdentity,
    val walletRevision: Long,
)
