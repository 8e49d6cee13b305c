/*
 * Represents a lot selection outcome as either a selected allocation plan or a valuation failure
 * code.
 */
package com.alnemex.android.wallet.ledger

public sealed interface PaymentLotSelectionResult {
    public data class Selected(val plan: PaymentLotAllocationPlan) : PaymentLotSelectionResult

    public data class Failure(
        val code: PaymentValuationFailureCode,
    ) : PaymentLotSelectionResult
}
