/*
 * Pairs a lot identifier with a sompi amount and an acquisition cost.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAllocation(
    val lotId: String,
    val amountSompi: Long,
    val acquisitionCost: PaymentExactDecimal,
)
