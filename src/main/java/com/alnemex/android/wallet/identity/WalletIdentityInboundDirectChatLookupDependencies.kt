/*
 * Bundles the two suspend lookups that inbound direct-chat resolution uses: a contact by identity
 * address and a chat binding by stable contact id.
 */
package com.alnemex.android.wallet.identity

data class WalletIdentityInboundDirectChatLookupDependencies(
    val contactForIdentityAddress: suspend (String) -> WalletIdentityStoredContact?,
    val chatBindingForStableContactId: suspend (String) -> WalletIdentityChatBinding?,
)
