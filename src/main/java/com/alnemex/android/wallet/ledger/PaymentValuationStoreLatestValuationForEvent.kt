/*
 * Finds the valuation recorded for one event in a given quote currency under a wallet root and
 * returns its newest validated point, failing as NotFound when no row exists.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.latestValuationForEvent(
    walletRootId: String,
    eventId: String,
    quoteCurrency: String,
): PaymentValuationPoint {
    requireRoot(walletRootId)
    requireHash(eventId)
    requireQuoteCurrency(quoteCurrency)
    // Reading and validating share one transaction.
    return database.withTransaction {
        val entity = dao.valuationForEvent(walletRootId, eventId, quoteCurrency)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        validatedValuation(entity).last()
    }
}
