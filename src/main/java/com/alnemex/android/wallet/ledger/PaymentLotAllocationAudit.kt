/*
 * Wraps an allocation with its position and the remaining sompi before and after it.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLotAllocationAudit(
    val position: Int,
    val allocation: PaymentLotAllocation,
    val remainingBeforeSompi: Long,
    val remainingAfterSompi: Long,
)
