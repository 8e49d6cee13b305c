/*
 * Checks the peer scope, then consumes a prepared pass only for the matching wallet.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet

internal suspend fun ContextualChatSyncer.consumeLazyPeerPass(wallet: StoredWallet, normalizedWallet: String, prepared: PreparedPeerPass, scopeIsCurrent: () -> Boolean): ContextualChatSyncResult {
    requirePeerScopeCurrent(scopeIsCurrent)
    // On a case-insensitive address mismatch nothing is consumed; only the fetched value is
    // reported.
    if (!wallet.address.equals(normalizedWallet, ignoreCase = true)) return ContextualChatSyncResult(prepared.fetched, 0, 0)
    return consumePreparedPeerPass(wallet, prepared, scopeIsCurrent)
}
