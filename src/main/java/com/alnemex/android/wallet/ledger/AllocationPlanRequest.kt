/*
 * Checks the wallet root and plan id first, so bad input never opens a transaction, then runs the
 * single-plan lookup as one Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal class AllocationPlanRequest(
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val planId: String
) : suspend () -> StoredPaymentLotAllocationPlan {
    override suspend fun invoke(): StoredPaymentLotAllocationPlan {
        store.requireRoot(walletRootId)
        // The plan id goes through the same hash check as lot ids.
        requireHash(planId)
        return store.database.withTransaction(
            AllocationPlanTransaction(store, walletRootId, planId)
        )
    }
}
