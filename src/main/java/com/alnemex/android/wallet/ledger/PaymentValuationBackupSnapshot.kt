/*
 * Holds one wallet root's valuations, revisions, acquisition lots, allocation plans and
 * allocations together as plain lists for backup.
 */
package com.alnemex.android.wallet.ledger

data class PaymentValuationBackupSnapshot(
    val walletRootId: String,
    val valuations: List<PaymentValuationEntity>,
    val revisions: List<PaymentValuationRevisionEntity>,
    val acquisitionLots: List<PaymentAcquisitionLotEntity>,
    val allocationPlans: List<PaymentLotAllocationPlanEntity>,
    val allocations: List<PaymentLotAllocationEntity>,
)
