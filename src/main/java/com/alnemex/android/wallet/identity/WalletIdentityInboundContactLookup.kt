package com.alnemex.android.wallet.identity

/**
 * Read boundary that finds the stored contact for an inbound identity address.
 */
fun interface WalletIdentityInboundContactLookup {
    /**
     * Null means no stored contact has this identity address.
     */
    suspend fun find(identityAddress: String): WalletIdentityStoredContact?
}
