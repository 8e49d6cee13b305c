/*
 * Carries the same three fields as WalletIdentityChatBinding, in a separate type.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityChatBindingEntity(
    val stableContactId: String,
    val peerAddress: String,
    val boundAtMillis: Long,
)
