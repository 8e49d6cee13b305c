/*
 * Runs a wallet-consuming step only when there is work, calling requirePeerScopeCurrent before and
 * after the suspending wallet load. It returns null when there is no work or no wallet.
 */
package com.alnemex.android.chat

internal object LazyPeerPassExecutionPolicy {
    suspend fun <Wallet, Result> runIfNeeded(
        hasWork: Boolean,
        scopeIsCurrent: () -> Boolean = { true },
        loadWallet: suspend () -> Wallet?,
        consume: suspend (Wallet) -> Result
    ): Result? {
        if (!hasWork) return null
        requirePeerScopeCurrent(scopeIsCurrent)
        val wallet = loadWallet() ?: return null
        requirePeerScopeCurrent(scopeIsCurrent)
        return consume(wallet)
    }
}
