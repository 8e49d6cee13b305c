/*
 * Identifies a position when paging allocation plans, by application sequence and plan id.
 */
package com.alnemex.android.wallet.ledger

public data class PaymentLotAllocationPlanPageCursor(
    val applicationSequence: Long,
    val planId: String,
)
