package com.alnemex.android.wallet.ledger

/** Stored plan with its application sequence, creation time and audit trail. */
data class StoredPaymentLotAllocationPlan(
    val plan: PaymentLotAllocationPlan,
    val applicationSequence: Long,
    val createdAtMillis: Long,
    val audit: List<PaymentLotAllocationAudit>,
)
