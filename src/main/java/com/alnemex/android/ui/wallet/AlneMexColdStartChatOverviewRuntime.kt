/*
 * Keeps the latest cold-start overview in one shared slot and returns it only to a matching
 * wallet.
 */
package com.alnemex.android.ui.wallet

object AlneMexColdStartChatOverviewRuntime {
    @Volatile
    private var current: AlneMexColdStartChatOverview? = null

    fun publish(snapshot: AlneMexColdStartChatOverview?) {
        // Volatile makes this visible across threads; null clears it.
        current = snapshot
    }

    fun snapshotFor(walletAddress: String?, walletRevision: Long? = null): AlneMexColdStartChatOverview? =
        current?.takeIf { it.matchesWallet(walletAddress, walletRevision) }
}
