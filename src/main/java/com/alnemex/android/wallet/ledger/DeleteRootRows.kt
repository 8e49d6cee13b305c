package com.alnemex.android.wallet.ledger

private suspend fun PaymentValuationStore.deleteRootRows(walletRootId: String) {
    dao.deletePlansForRoot(walletRootId)
    dao.deleteValuationsForRoot(walletRootId)
    // Rows left after both deletes mean the root cannot be cleared.
    if (dao.rootHasRows(walletRootId)) storeFail(PaymentValuationStoreFailure.InvalidState)
}
