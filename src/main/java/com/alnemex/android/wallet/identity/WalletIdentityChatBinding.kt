/*
 * Links a stable contact id to a peer address, with bind time.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityChatBinding(
    val stableContactId: String,
    val peerAddress: String,
    val boundAtMillis: Long,
)
