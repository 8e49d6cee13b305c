package com.alnemex.android.wallet.identity

/** Read boundary that finds the bound chat for a direct-chat peer address. */
public fun interface WalletIdentityOutboundDirectChatLookup {
    /**
     * Null means no chat is bound to this peer address.
     */
    public suspend fun find(peerAddress: String): WalletIdentityBoundChat?
}
