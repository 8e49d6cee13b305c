/*
 * Inserts an initial payment valuation as a valuation row plus its first revision row. A repeat of
 * the identical point counts as success, and any other clash on id or event is a conflict. The
 * write is then confirmed by reading it back.
 */
package com.alnemex.android.wallet.ledger

internal class InitialValuationInsertBody(
    private val store: PaymentValuationStore,
    private val point: PaymentValuationPoint,
) {
    suspend operator fun invoke(): PaymentValuationPoint {
        val dao = store.dao
        val existing = dao.valuation(point.walletRootId, point.valuationId)
        val duplicateEvent = dao.valuationForEvent(
            point.walletRootId,
            point.eventId,
            point.quoteCurrency,
        )
        if (existing != null || duplicateEvent != null) {
            // This passes only when both lookups find rows and the event lookup returns the same
            // valuationId.
            if (existing == null || duplicateEvent?.valuationId != point.valuationId) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            // A repeat must equal the first stored revision in full, and the request itself is
            // returned.
            if (store.validatedValuation(existing).firstOrNull() != point) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            return point
        }
        dao.insertValuation(point.toValuationEntity())
        dao.insertRevision(point.toRevisionEntity())
        val stored = dao.valuation(point.walletRootId, point.valuationId)
            ?: storeFail(PaymentValuationStoreFailure.InvalidState)
        // After the insert, exactly one revision must exist and equal the point, so two revisions
        // give InvalidState.
        if (store.validatedValuation(stored).singleOrNull() != point) {
            storeFail(PaymentValuationStoreFailure.InvalidState)
        }
        return point
    }
}
