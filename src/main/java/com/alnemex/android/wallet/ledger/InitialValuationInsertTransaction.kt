/*
 * Checks the point with requireInitialPoint, then runs InitialValuationInsertBody in one Room
 * transaction so both rows are written together.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal class InitialValuationInsertTransaction(
    private val store: PaymentValuationStore,
    private val point: PaymentValuationPoint,
) {
    suspend operator fun invoke(): PaymentValuationPoint {
        requireInitialPoint(point)
        return store.database.withTransaction {
            InitialValuationInsertBody(store, point)()
        }
    }
}
