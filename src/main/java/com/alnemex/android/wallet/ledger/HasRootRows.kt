/*
 * Checks the root id, then reports whether that root has stored rows.
 */
package com.alnemex.android.wallet.ledger

suspend fun PaymentLedgerStore.hasRootRows(walletRootId: String): Boolean {
    requireRoot(walletRootId)
    return dao.rootHasRows(walletRootId)
}
