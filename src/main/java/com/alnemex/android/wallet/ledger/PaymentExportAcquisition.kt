/*
 * Acquisition summary: exact total cost, lot selection method, allocation count and optional
 * evidence.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAcquisition(
    val totalCost: PaymentExactDecimal,
    val method: PaymentLotSelectionMethod,
    val allocationCount: Int,
    val evidence: PaymentExportAcquisitionEvidence?,
)
