/*
 * Records the wallet state that an authority token was issued against.
 */
package com.alnemex.android.wallet

data class DirectChatLocalAuthorityToken(
    val walletAddress: String,
    val walletBindingHash: String,
    val walletRevision: Long,
    val expectedHandle: ActiveWalletGuardHandle?
)
