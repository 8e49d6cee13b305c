/*
 * The three collections from one read, compared by value to tell whether reads agree.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportStoreSnapshot(
    val events: List<PaymentLedgerEvent>,
    val valuations: List<PaymentValuationPoint>,
    val allocationPlans: List<PaymentLotAllocationPlan>
)
