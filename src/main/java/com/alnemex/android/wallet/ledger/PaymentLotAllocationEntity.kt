/*
 * A flat record of one audited allocation, tied to a wallet root and plan, with the exact cost
 * stored as separate coefficient text and scale.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLotAllocationEntity(
    val walletRootId: String,
    val planId: String,
    val position: Int,
    val lotId: String,
    val amountSompi: Long,
    val acquisitionCostCoefficient: String,
    val acquisitionCostScale: Int,
    val remainingBeforeSompi: Long,
    val remainingAfterSompi: Long,
)
