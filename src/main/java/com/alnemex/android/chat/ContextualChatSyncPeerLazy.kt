/*
 * Runs one lazy peer sync: the peer pass is prepared first without a wallet, and the wallet is
 * loaded and the pass consumed only through LazyPeerPassExecutionPolicy when the prepared pass has
 * work.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet

internal suspend fun contextualChatSyncPeerLazy(
    scopeIsCurrent: () -> Boolean,
    syncer: ContextualChatSyncer,
    normalizedWallet: String,
    normalizedPeer: String,
    normalizedTarget: String?,
    contextualFetchLimit: Int,
    kaspaProbeFetchLimit: Int,
    handshakeFetchLimit: Int,
    includeHandshakes: Boolean,
    includePayments: Boolean,
    loadWallet: suspend () -> StoredWallet?,
): ContextualChatSyncResult {
    requirePeerScopeCurrent(scopeIsCurrent)
    val preparedPass = syncer.preparePeerPass(
        walletAddress = normalizedWallet,
        peerAddress = normalizedPeer,
        targetTxId = normalizedTarget,
        contextualFetchLimit = contextualFetchLimit,
        kaspaProbeFetchLimit = kaspaProbeFetchLimit,
        handshakeFetchLimit = handshakeFetchLimit,
        includeHandshakes = includeHandshakes,
        includePayments = includePayments,
    )
    // Preparing the pass fetches over the network, so the scope is checked again before any wallet
    // is loaded.
    requirePeerScopeCurrent(scopeIsCurrent)
    // A null result from the policy still reports the prepared fetch count, with nothing inserted
    // and no aliases observed.
    return LazyPeerPassExecutionPolicy.runIfNeeded(
        hasWork = preparedPass.hasWork,
        scopeIsCurrent = scopeIsCurrent,
        loadWallet = loadWallet,
    ) { wallet ->
        syncer.consumeLazyPeerPass(
            wallet = wallet,
            normalizedWallet = normalizedWallet,
            prepared = preparedPass,
            scopeIsCurrent = scopeIsCurrent,
        )
    } ?: ContextualChatSyncResult(fetched = preparedPass.fetched, inserted = 0, observedAliases = 0)
}
