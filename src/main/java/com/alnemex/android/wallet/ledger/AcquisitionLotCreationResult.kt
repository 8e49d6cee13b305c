/*
 * Result of creating an acquisition lot: either the created lot or a valuation failure code.
 */
package com.alnemex.android.wallet.ledger

sealed interface AcquisitionLotCreationResult {
    data class Created(val lot: AcquisitionLot) : AcquisitionLotCreationResult

    data class Failure(val code: PaymentValuationFailureCode) : AcquisitionLotCreationResult
}
