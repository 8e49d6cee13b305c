/*
 * Reads one lot row for the wallet root inside the transaction opened by the caller, and returns
 * it only after the store validates it.
 */
package com.alnemex.android.wallet.ledger

internal class AcquisitionLotTransaction(
    private val store: PaymentValuationStore,
    private val walletRootId: String,
    private val lotId: String
) : suspend () -> AcquisitionLot {
    override suspend fun invoke(): AcquisitionLot {
        val entity = store.dao.lot(walletRootId, lotId)
            ?: storeFail(PaymentValuationStoreFailure.NotFound)
        return store.validatedLot(entity)
    }
}
