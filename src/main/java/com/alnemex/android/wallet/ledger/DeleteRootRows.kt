/*
 * Deletes a root's plans before its valuations, then fails with InvalidState if the root still has
 * rows.
 */
package com.alnemex.android.wallet.ledger

internal suspend fun PaymentValuationStore.deleteRootRows(walletRootId: String) {
    dao.deletePlansForRoot(walletRootId)
    dao.deleteValuationsForRoot(walletRootId)
    if (dao.rootHasRows(walletRootId)) storeFail(PaymentValuationStoreFailure.InvalidState)
}
