/*
 * Reads one stored allocation plan for the wallet root inside the caller's transaction and returns
 * the store's validated form.
 */
package com.alnemex.android.wallet.ledger

internal class AllocationPlanTransaction(
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val planId: String
) : suspend () -> StoredPaymentLotAllocationPlan {
    override suspend fun invoke(): StoredPaymentLotAllocationPlan {
        val entity = store.dao.plan(walletRootId, planId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        return store.validatedStoredPlan(entity)
    }
}
