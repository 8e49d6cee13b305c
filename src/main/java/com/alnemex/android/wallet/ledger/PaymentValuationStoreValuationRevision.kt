/*
 * Returns one numbered revision of a stored valuation for a wallet root, reading and validating it
 * in a single transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.valuationRevision(
    walletRootId: String,
    valuationId: String,
    revision: Int,
): PaymentValuationPoint {
    requireRoot(walletRootId)
    requireHash(valuationId)
    if (revision < 0) storeFail(PaymentValuationStoreFailure.InvalidRequest)
    return database.withTransaction {
        val entity = dao.valuation(walletRootId, valuationId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        // Revision is a zero-based index into the validated history, so in a three-point history
        // revision 2 is the last point and 3 fails as NotFound.
        validatedValuation(entity).getOrNull(revision)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
    }
}
