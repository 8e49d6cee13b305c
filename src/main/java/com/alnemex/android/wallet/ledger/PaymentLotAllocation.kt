/*
 * Records how many sompi one lot supplies and the acquisition cost attached to that amount.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLotAllocation(
    val lotId: String,
    val amountSompi: Long,
    val acquisitionCost: PaymentExactDecimal,
)
