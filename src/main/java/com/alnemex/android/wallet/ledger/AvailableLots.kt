/*
 * Validates the request, then loads one page of available lots for a root and currency within a
 * database transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

/** Returns one bounded page of spendable quote-bearing lots. */
internal suspend fun PaymentValuationStore.availableLots(
    walletRootId: String,
    quoteCurrency: String,
    limit: Int,
    after: PaymentAcquisitionLotPageCursor?,
): List<AcquisitionLot> {
    requireRoot(walletRootId)
    requireQuoteCurrency(quoteCurrency)
    requirePageLimit(limit)
    // A null cursor requests the first page; a present one needs a positive acquired time.
    after?.let {
        if (it.acquiredAtMillis <= 0) storeFail(PaymentValuationStoreFailure.InvalidRequest)
        requireHash(it.lotId)
    }
    return database.withTransaction {
        loadAvailableLots(after, walletRootId, quoteCurrency, limit)
    }
}
