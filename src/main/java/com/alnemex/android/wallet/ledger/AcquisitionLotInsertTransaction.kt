/*
 * Checks a lot request, then runs AcquisitionLotInsertBody inside one Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal class AcquisitionLotInsertTransaction(
    private val store: PaymentValuationStore,
    private val lot: AcquisitionLot,
) {
    suspend operator fun invoke(): AcquisitionLot {
        // New lots must pass isValid and have remainingSompi equal to amountSompi.
        if (!lot.isValid() || lot.remainingSompi != lot.amountSompi) {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
        // Failures in the body roll back the insert.
        return store.database.withTransaction {
            AcquisitionLotInsertBody(store, lot)()
        }
    }
}
