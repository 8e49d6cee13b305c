/*
 * Runs the checks and the write for inserting one acquisition lot, and
 * AcquisitionLotInsertTransaction calls it inside a database transaction. A lot that was already
 * recorded comes back as stored. Otherwise the lot must match the exact valuation revision it
 * cites before it is inserted and read back.
 */
package com.alnemex.android.wallet.ledger

internal class AcquisitionLotInsertBody(
    private val store: PaymentValuationStore,
    private val lot: AcquisitionLot,
) {
    suspend operator fun invoke(): AcquisitionLot {
        val dao = store.dao
        val existing = dao.lot(lot.walletRootId, lot.lotId)
        val duplicateEvent = dao.lotForEvent(lot.walletRootId, lot.eventId, lot.quoteCurrency)
        if (existing != null || duplicateEvent != null) {
            // Either lookup finding a row is allowed only when both find one and the event match
            // carries the same lotId; a row under just one of them is a conflict.
            if (existing == null || duplicateEvent?.lotId != lot.lotId) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            // On a repeat, the stored lot is returned, not the request, and it fails unless
            // hasSameBasis accepts it.
            return store.validatedLot(existing).also { stored ->
                if (!stored.hasSameBasis(lot)) storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
        }
        val valuationEntity = dao.valuation(lot.walletRootId, lot.valuationId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        // singleOrNull gives NotFound both when no revision and when more than one revision has
        // the lot's revision hash.
        val valuation = store.validatedValuation(valuationEntity)
            .singleOrNull { it.revisionSha256 == lot.valuationRevisionSha256 }
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        if (!lot.matches(valuation)) storeFail(PaymentValuationStoreFailure.StorageConflict)
        dao.insertLot(lot.toEntity())
        // Read the row back to confirm the stored lot equals the requested one.
        val storedEntity = dao.lot(lot.walletRootId, lot.lotId)
            ?: storeFail(PaymentValuationStoreFailure.InvalidState)
        // The whole lot must be equal here, which is stricter than the hasSameBasis check used for
        // repeats.
        return store.validatedLot(storedEntity).also {
            if (it != lot) storeFail(PaymentValuationStoreFailure.InvalidState)
        }
    }
}
