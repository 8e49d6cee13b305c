/*
 * Checks the wallet root, the page limit and any paging cursor, then fetches one page of
 * allocation plans inside a single Room transaction.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal class AllocationPlansRequest(
    private val walletRootId: String,
    private val limit: Int,
    private val after: PaymentLotAllocationPlanPageCursor?,
    private val store: PaymentValuationStore,
) : suspend () -> List<StoredPaymentLotAllocationPlan> {
        override suspend fun invoke(): List<StoredPaymentLotAllocationPlan> {
            store.requireRoot(walletRootId)
            requirePageLimit(limit)
            val cursor = after
            if (cursor != null) {
                // A cursor needs a positive application sequence, so zero or negative values fail
                // as InvalidRequest before any query runs.
                if (cursor.applicationSequence <= 0L)
                    storeFail(PaymentValuationStoreFailure.InvalidRequest)
                // The cursor's plan id must also pass the hash check.
                requireHash(cursor.planId)
            }
            return store.database.withTransaction(
                AllocationPlansTransaction(after, store, walletRootId, limit)
            )
        }
    }
