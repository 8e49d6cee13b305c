/*
 * Ties a plan identifier to its list of export allocations.
 */
package com.alnemex.android.wallet.ledger

data class PaymentExportAcquisitionEvidence(
    val planId: String,
    val allocations: List<PaymentExportAllocation>,
)
