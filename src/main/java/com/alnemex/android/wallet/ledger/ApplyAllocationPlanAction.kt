/*
 * Validates the plan request before opening the database transaction, then applies the plan inside
 * it and returns the stored plan.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

internal suspend fun PaymentValuationStore.applyAllocationPlanAction(
    plan: PaymentLotAllocationPlan,
    createdAtMillis: Long,
): StoredPaymentLotAllocationPlan {
    val request = validatePlanRequest(plan, createdAtMillis)
    return database.withTransaction {
        applyAllocationPlanTransaction(plan, request, createdAtMillis)
    }
}
