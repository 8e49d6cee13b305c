/*
 * Pairs a chat binding with a stored contact as one value.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityBoundChat(
    val binding: WalletIdentityChatBinding,
    val contact: WalletIdentityStoredContact,
)
