/*
 * Groups one disposal event's lot allocations under a selection method and quote currency,
 * together with their total acquisition cost, the output scale and the updated lots.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLotAllocationPlan(
    val planId: String,
    val walletRootId: String,
    val disposalEventId: String,
    val quoteCurrency: String,
    val method: PaymentLotSelectionMethod,
    val outputScale: Int,
    val allocations: List<PaymentLotAllocation>,
    val totalAcquisitionCost: PaymentExactDecimal,
    val updatedLots: List<AcquisitionLot>,
)
