/*
 * Finds a peer address's identity-bound chat, or null when none.
 */
package com.alnemex.android.wallet.identity

fun interface WalletIdentityProfileSyncLookup {
    suspend fun find(peerAddress: String): WalletIdentityBoundChat?
}
