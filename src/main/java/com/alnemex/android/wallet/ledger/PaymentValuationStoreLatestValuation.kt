/*
 * Looks up one stored valuation for a wallet root and, inside one database transaction, returns
 * its newest validated point.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.latestValuation(
    walletRootId: String,
    valuationId: String,
): PaymentValuationPoint {
    requireRoot(walletRootId)
    requireHash(valuationId)
    return database.withTransaction {
        val entity = dao.valuation(walletRootId, valuationId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        // The final entry of the validated history is the newest point returned.
        validatedValuation(entity).last()
    }
}
