/*
 * Stores one allocation plan as a flat row, with total acquisition cost held as a coefficient
 * string plus a separate scale.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLotAllocationPlanEntity(
    val walletRootId: String,
    val planId: String,
    val disposalEventId: String,
    val quoteCurrency: String,
    val method: String,
    val outputScale: Int,
    val totalAcquisitionCostCoefficient: String,
    val totalAcquisitionCostScale: Int,
    val createdAtMillis: Long,
    val applicationSequence: Long,
)
