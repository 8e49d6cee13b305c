/*
 * Checks the wallet root and lot id before any database work, then runs the lot lookup as one Room
 * transaction and returns its lot.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal class AcquisitionLotRequest(
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val lotId: String
) : suspend () -> AcquisitionLot {
    override suspend fun invoke(): AcquisitionLot {
        store.requireRoot(walletRootId)
        requireHash(lotId)
        return store.database.withTransaction(
            AcquisitionLotTransaction(store, walletRootId, lotId)
        )
    }
}
