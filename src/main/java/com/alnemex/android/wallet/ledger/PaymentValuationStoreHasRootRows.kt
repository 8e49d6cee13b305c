/*
 * Reports whether the store holds any rows for a validated wallet root.
 */
package com.alnemex.android.wallet.ledger

    internal suspend fun PaymentValuationStore.hasRootRows(walletRootId: String): Boolean {
        requireRoot(walletRootId)
        return dao.rootHasRows(walletRootId)
    }
