/*
 * Loads a stored valuation and returns its most recent validated revision.
 */
package com.alnemex.android.wallet.ledger

private class LatestValuationLookup(
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val valuationId: String,
) {
    suspend operator fun invoke(): PaymentValuationPoint {
        val entity = store.dao.valuation(walletRootId, valuationId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        // last() throws NoSuchElementException when validation yields an empty list.
        return store.validatedValuation(entity).last()
    }
}
