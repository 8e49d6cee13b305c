/*
 * Bundles payment valuation data (valuations, their revisions, acquisition lots, allocation plans
 * and allocations) as ledger entity lists under a schema version, wallet root id and network.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity

/**
 * The generated copy() lets a caller swap one list while keeping the header fields and the other
 * lists unchanged.
 */
data class WalletV2PaymentValuationBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val valuations: List<PaymentValuationEntity>,
    val revisions: List<PaymentValuationRevisionEntity>,
    val acquisitionLots: List<PaymentAcquisitionLotEntity>,
    val allocationPlans: List<PaymentLotAllocationPlanEntity>,
    val allocations: List<PaymentLotAllocationEntity>
)
