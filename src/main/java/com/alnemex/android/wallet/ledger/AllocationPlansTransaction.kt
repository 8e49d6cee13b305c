/*
 * Loads one page of stored allocation plans and checks each row against the requested wallet root.
 */
package com.alnemex.android.wallet.ledger

internal class AllocationPlansTransaction(
    private val after: PaymentLotAllocationPlanPageCursor?,
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val limit: Int
) : suspend () -> List<StoredPaymentLotAllocationPlan> {
    override suspend fun invoke(): List<StoredPaymentLotAllocationPlan> = (
        if (after == null) {
            store.dao.plansFirstPage(walletRootId, limit)
        } else {
            store.dao.plansAfter(
                walletRootId,
                after.applicationSequence,
                after.planId,
                limit,
            )
        }
        ).map { entity ->
        // Every returned row must belong to the requested wallet root
        if (entity.walletRootId != walletRootId) {
            // A row from another root fails as InvalidState.
            storeFail(PaymentValuationStoreFailure.InvalidState)
        }
        store.validatedStoredPlan(entity)
    }
}
