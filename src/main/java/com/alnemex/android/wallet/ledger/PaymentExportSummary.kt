/*
 * Holds the aggregate figures of a payment export as one immutable value. Sompi amounts are kept
 * as Long, while fiat and acquisition totals use PaymentExactDecimal.
 */
package com.alnemex.android.wallet.ledger

/**
 * Event counts are split three ways: by direction, by valuation and by disposal allocation.
 * Equality compares every field.
 */
data class PaymentExportSummary(
    val incomingEventCount: Int,
    val outgoingEventCount: Int,
    val valuedEventCount: Int,
    val unvaluedEventCount: Int,
    val allocatedDisposalCount: Int,
    val unallocatedDisposalCount: Int,
    val incomingAmountSompi: Long,
    val outgoingAmountSompi: Long,
    val paymentNetworkFeeSompi: Long,
    val valuedIncomingFiatTotal: PaymentExactDecimal,
    val valuedOutgoingFiatTotal: PaymentExactDecimal,
    val allocatedAcquisitionCostTotal: PaymentExactDecimal,
)
