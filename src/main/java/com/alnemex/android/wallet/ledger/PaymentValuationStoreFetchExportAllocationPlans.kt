/*
 * Loads the stored lot allocation plans for a set of disposal events as they stood at an export
 * time, and returns them in the order the events were requested. All arguments are checked before
 * the database is read. Plans and their allocations are then read in one Room transaction. Each
 * plan row is checked against the request before validateExportPlan builds the returned value, and
 * any mismatch goes to invalidStoredState.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction

    internal suspend fun PaymentValuationStore.fetchExportAllocationPlans(
        walletRootId: String,
        disposalEventIds: List<String>,
        quoteCurrency: String,
        outputScale: Int,
        exportedAtMillis: Long,
    ): List<PaymentLotAllocationPlan> {
        requireRoot(walletRootId)
        requireUniqueHashes(disposalEventIds)
        requireQuoteCurrency(quoteCurrency)
        // Only scales 0 through 18 pass; for example, -1 or 19 is reported as InvalidRequest.
        if (outputScale !in 0..18) storeFail(PaymentValuationStoreFailure.InvalidRequest)
        requireExportedAt(exportedAtMillis)
        return database.withTransaction {
            val planEntities = dao.plansForDisposalsAsOf(
                walletRootId = walletRootId,
                disposalEventIds = disposalEventIds,
                quoteCurrency = quoteCurrency,
                outputScale = outputScale,
                exportedAtMillis = exportedAtMillis,
            )
            if (planEntities.isEmpty()) return@withTransaction emptyList()
            val planIds = planEntities.map { it.planId }
            if (planIds.toSet().size != planIds.size) invalidStoredState()
            val allocationMap = dao.allocationsForPlans(walletRootId, planIds)
                .groupBy { it.planId }
            // Every allocation must belong to a plan fetched above; a plan with no allocations
            // gets an empty list.
            if (allocationMap.keys.any { it !in planIds }) invalidStoredState()
            val planMap = planEntities.associate { entity ->
                if (
                    entity.walletRootId != walletRootId ||
                    entity.disposalEventId !in disposalEventIds ||
                    entity.quoteCurrency != quoteCurrency ||
                    entity.outputScale != outputScale ||
                    entity.createdAtMillis > exportedAtMillis
                ) {
                    invalidStoredState()
                }
                entity.disposalEventId to validateExportPlan(
                    entity,
                    allocationMap[entity.planId].orEmpty(),
                )
            }
            // Two plans for one disposal event would share a map key, so a shrunken map means a
            // duplicate.
            if (planMap.size != planEntities.size) invalidStoredState()
            // Results follow disposalEventIds order, and events with no plan are skipped, so the
            // list can be shorter than the request.
            disposalEventIds.mapNotNull { planMap[it] }
        }
    }
