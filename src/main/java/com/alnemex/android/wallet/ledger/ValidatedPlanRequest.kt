/*
 * Output of plan validation: updated lots keyed by id, plus the allocated lot ids.
 */
package com.alnemex.android.wallet.ledger

internal data class ValidatedPlanRequest(
    val updatedLotsById: Map<String, AcquisitionLot>,
    val allocatedLotIds: Set<String>,
)
