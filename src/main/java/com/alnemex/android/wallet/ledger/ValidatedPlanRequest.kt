package com.alnemex.android.wallet.ledger

/**
 * Holds lots by id after the update, plus the ids that were allocated.
 */
private data class ValidatedPlanRequest(
    val updatedLotsById: Map<String, AcquisitionLot>,
    val allocatedLotIds: Set<String>,
)
