/*
 * Fetches the first page, or the page after a cursor, and checks every returned row against the
 * request.
 */
package com.alnemex.android.wallet.ledger

internal suspend fun PaymentValuationStore.loadAvailableLots(
    after: PaymentAcquisitionLotPageCursor?,
    walletRootId: String,
    quoteCurrency: String,
    limit: Int,
): List<AcquisitionLot> {
    val rows = if (after == null) dao.availableLotsFirstPage(walletRootId, quoteCurrency, limit)
    else dao.availableLotsAfter(walletRootId, quoteCurrency, after.acquiredAtMillis, after.lotId, limit)
    return rows.map { entity ->
        val lot = validatedLot(entity)
        // A lot from another root or currency, or with remainingSompi zero or less, fails the
        // whole page.
        if (lot.walletRootId != walletRootId || lot.quoteCurrency != quoteCurrency || lot.remainingSompi <= 0) storeFail(
            PaymentValuationStoreFailure.InvalidState,
        )
        lot
    }
}
