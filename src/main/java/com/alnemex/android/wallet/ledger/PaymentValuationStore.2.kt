package com.alnemex.android.wallet.ledger

import androidx.room.withTransaction
import java.util.concurrent.CancellationException

class PaymentValuationStore(
    private val database: PaymentValuationDatabase,
) {
    private val dao = database.valuationDao()

    suspend fun hasRootRows(walletRootId: String): Boolean = storeCall {
        requireRoot(walletRootId)
        // The check short-circuits at the first table with rows.
        dao.valuationCount(walletRootId) > 0 ||
            dao.lotCount(walletRootId) > 0 ||
            dao.planCount(walletRootId) > 0 ||
            dao.allocationCount(walletRootId) > 0
    }

    internal suspend fun backupSnapshot(walletRootId: String): PaymentValuationBackupSnapshot = storeCall {
        requireRoot(walletRootId)
        // All six lists are read in one transaction so the snapshot is consistent.
        database.withTransaction {
            val valuations = mutableListOf<PaymentValuationEntity>()
            var afterValuationId = ""
            do {
                // Keyset paging by valuation id, 100 rows at a time, starting after the empty id.
                // With 250 rows the pages are 100, 100 and 50, and the short page ends the loop.
                // With 200 rows a third, empty page hits the break.
                val page = dao.fetchValuationIdPage(walletRootId, afterValuationId, 100)
                valuations.addAll(page)
                afterValuationId = page.lastOrNull()?.valuationId ?: break
            } while (page.size == 100)
            val snapshot = PaymentValuationBackupSnapshot(
                walletRootId = walletRootId,
                valuations = valuations,
                revisions = dao.allRevisionsForRoot(walletRootId),
                acquisitionLots = dao.allLotsForRoot(walletRootId),
                allocationPlans = dao.allPlansForRoot(walletRootId),
                allocations = dao.allAllocationsForRoot(walletRootId),
            )
            snapshot.valuations.forEach {
                validateValuationChain(it, snapshot.revisions)
            }
            snapshot.acquisitionLots.forEach { lot ->
                lot.toDomain()
                // single throws if the lot's valuation is absent from the snapshot or appears more
                // than once.
                val valuation = snapshot.valuations.single {
                    it.valuationId == lot.valuationId
                }
                // The lot must bind to exactly one revision hash in its valuation's validated
                // chain, and its amounts must match that revision.
                validateValuationChain(valuation, snapshot.revisions)
                    .single { it.revisionSha256 == lot.valuationRevisionSha256 }
                    .also {
                        if (!lot.matches(it)) storeFail(PaymentValuationStoreFailure.InvalidState)
                    }
            }
            verifyBackupSnapshotRows(snapshot)
            snapshot
        }
    }

    internal suspend fun replaceBackupSnapshot(
        snapshot: PaymentValuationBackupSnapshot,
    ) = storeCall {
        // Scope and row checks run before the transaction opens, so a rejected snapshot writes
        // nothing.
        snapshot.requireSnapshotScope()
        verifyBackupSnapshotRows(snapshot)
        database.withTransaction {
            // Rows are inserted parents first: valuations, revisions, lots, plans, then
            // allocations.
            snapshot.valuations.forEach { dao.insertValuation(it) }
            snapshot.revisions.forEach { dao.insertValuationRevision(it) }
            snapshot.acquisitionLots.forEach { dao.insertAcquisitionLot(it) }
            snapshot.allocationPlans.forEach { dao.insertAllocationPlan(it) }
            snapshot.allocations.forEach { dao.insertAllocation(it) }
            // This check covers every stored row, not only this root. A failure throws inside the
            // transaction and rolls back all of the inserts above.
            verifyIntegritySnapshot(
                dao.allValuationsForIntegrity(),
                dao.allRevisionsForIntegrity(),
                dao.allLotsForIntegrity(),
                dao.allPlansForIntegrity(),
                dao.allAllocationsForIntegrity(),
            )
        }
    }

    suspend fun insertInitialValuation(
        point: PaymentValuationPoint,
    ): PaymentValuationPoint = storeCall {
        require(point.parentRevisionSha256 == null) { "initial valuation has a parent" }
        val entity = point.toEntity()
        // The valuation row and its first revision are written in one transaction, so neither
        // exists without the other.
        database.withTransaction {
            dao.insertValuation(entity)
            dao.insertValuationRevision(entity)
        }
        point
    }

    suspend fun appendRevision(
        point: PaymentValuationPoint,
        expectedLatestRevisionSha256: String,
    ): PaymentValuationPoint = storeCall {
        // The new point's parent must equal the caller's expected latest revision hash.
        require(point.parentRevisionSha256 == expectedLatestRevisionSha256) {
            "valuation revision parent does not bind the latest revision"
        }
        val entity = point.toEntity()
        database.withTransaction {
            dao.insertValuationRevision(entity)
        }
        point
    }

    suspend fun latestValuation(
        walletRootId: String,
        valuationId: String,
    ): PaymentValuationPoint? = storeCall {
        requireRoot(walletRootId)
        requireHex(valuationId, "valuationId")
        database.withTransaction {
            dao.latestRevision(walletRootId, valuationId)?.let {
                validateOne(
                    it,
                    dao.revisionsForValuation(walletRootId, valuationId),
                )
            }
        }
    }

    suspend fun latestValuationForEvent(
        walletRootId: String,
        eventId: String,
        quoteCurrency: String,
    ): PaymentValuationPoint? = storeCall {
        requireRoot(walletRootId)
        requireHex(eventId, "eventId")
        val currency = requireCurrency(quoteCurrency)
        database.withTransaction {
            dao.latestRevisionForEvent(walletRootId, eventId, currency)
                ?.let {
                    validateOne(
                        it,
                        dao.revisionsForValuation(walletRootId, it.valuationId),
                    )
                }
        }
    }

    suspend fun valuationRevision(
        walletRootId: String,
        valuationId: String,
        revision: Int,
    ): PaymentValuationPoint? = storeCall {
        requireRoot(walletRootId)
        requireHex(valuationId, "valuationId")
        require(revision >= 0) { "invalid valuation revision" }
        database.withTransaction {
            dao.revision(walletRootId, valuationId, revision)?.let {
                // The whole chain is validated even when an earlier revision is requested. Any
                // broken link fails the lookup.
                validateValuationChain(
                    dao.valuation(walletRootId, valuationId)
                        ?: storeFail(PaymentValuationStoreFailure.InvalidState),
                    dao.revisionsForValuation(walletRootId, valuationId),
                )
                it.toDomain()
            }
        }
    }

    suspend fun valuationsForEvent(
        walletRootId: String,
        eventId: String,
        limit: Int,
        after: PaymentValuationPageCursor? = null,
    ): List<PaymentValuationPoint> = storeCall {
        requireRoot(walletRootId)
        requireHex(eventId, "eventId")
        // Page size is 1 to 100. A cursor must come from the same root and event.
        require(limit in 1..100)
        if (after != null) {
            require(after.walletRootId == walletRootId)
            require(after.eventId == eventId)
        }
        database.withTransaction {
            dao.valuationIdsForEvent(
                walletRootId,
                eventId,
                limit,
                after?.valuationId.orEmpty(),
                after?.sortKey.orEmpty(),
            ).map { (valuationId, sortKey) ->
                val valuation = dao.valuation(walletRootId, valuationId)
                    ?: storeFail(PaymentValuationStoreFailure.InvalidState)
                validateValuationChain(
                    valuation,
                    dao.revisionsForValuation(walletRootId, valuationId),
                ).last().also {
                    // The sort key must split into exactly three parts: createdAtMillis, revision
                    // and revision hash, as in "1000|2|<hash>". Each part must equal the validated
                    // tail of the chain. A non-numeric part throws during parsing, and storeCall
                    // maps that to LocalStorage.
                    val expected = sortKey.split('|', limit = 3)
                    if (expected.size != 3 ||
                        it.createdAtMillis != expected[0].toLong() ||
                        it.revision != expected[1].toInt() ||
                        it.revisionSha256 != expected[2]
                    ) {
                        storeFail(PaymentValuationStoreFailure.InvalidState)
                    }
                }
            }
        }
    }

    suspend fun fetchExportValuations(
        walletRootId: String,
        eventIds: List<String>,
        quoteCurrency: String,
        exportedAtMillis: Long,
    ): List<PaymentValuationPoint> = storeCall {
        requireRoot(walletRootId)
        requireUnique(eventIds, "export valuation")
        val currency = requireCurrency(quoteCurrency)
        require(exportedAtMillis > 0)
        // An empty id list returns without opening a transaction. Each id is hex-checked inside
        // the loop, so one bad id fails the whole call.
        if (eventIds.isEmpty()) emptyList()
        else database.withTransaction {
            eventIds.map { eventId ->
                requireHex(eventId, "eventId")
                val revision = dao.latestRevisionForEvent(
                    walletRootId,
                    eventId,
                    currency,
                ) ?: storeFail(PaymentValuationStoreFailure.MissingEntity)
                // A latest revision created after the export time fails the export instead of
                // exporting a later value.
                if (revision.createdAtMillis > exportedAtMillis) {
                    storeFail(PaymentValuationStoreFailure.InvalidState)
                }
                validateValuationChain(
                    dao.valuation(walletRootId, revision.valuationId)
                        ?: storeFail(PaymentValuationStoreFailure.InvalidState),
                    dao.revisionsForValuation(walletRootId, revision.valuationId),
                ).last().also {
                    // The latest revision found by event must also be the tail of the validated
                    // chain.
                    if (it.revisionSha256 != revision.revisionSha256) {
                        storeFail(PaymentValuationStoreFailure.InvalidState)
                    }
                }
            }
        }
    }

    suspend fun insertAcquisitionLot(lot: AcquisitionLot): AcquisitionLot =
        storeCall {
            database.withTransaction {
                // A missing valuation, or a lot bound to a revision that is no longer the latest,
                // is a VersionConflict. A lot that disagrees with the latest revision is an
                // InvalidRequest.
                val valuation = dao.valuation(lot.walletRootId, lot.valuationId)
                    ?: storeFail(PaymentValuationStoreFailure.VersionConflict)
                val points = validateValuationChain(valuation, dao.revisionsForValuation(lot.walletRootId, lot.valuationId))
                if (points.last().revisionSha256 != lot.valuationRevisionSha256) {
                    storeFail(PaymentValuationStoreFailure.VersionConflict)
                }
                if (!lot.matches(points.last())) storeFail(PaymentValuationStoreFailure.InvalidRequest)
                dao.insertAcquisitionLot(lot.toEntity())
                lot
            }
        }

    suspend fun acquisitionLot(
        walletRootId: String,
        lotId: String,
    ): AcquisitionLot? = storeCall {
        requireRoot(walletRootId)
        requireHex(lotId, "lotId")
        database.withTransaction {
            dao.lot(walletRootId, lotId)?.let {
                validatedLot(it)
            }
        }
    }

    suspend fun availableLots(
        walletRootId: String,
        quoteCurrency: String,
        limit: Int,
        after: PaymentAcquisitionLotPageCursor? = null,
    ): List<AcquisitionLot> = storeCall {
        requireRoot(walletRootId)
        requireCurrency(quoteCurrency)
        require(limit in 1..100)
        if (after != null) {
            require(after.walletRootId == walletRootId)
            require(after.quoteCurrency == quoteCurrency)
        }
        database.withTransaction {
            dao.availableLots(
                walletRootId,
                quoteCurrency,
                limit,
                after?.acquiredAtMillis ?: -1,
                after?.lotId.orEmpty(),
            ).map { validatedLot(it) }
        }
    }

    suspend fun applyAllocationPlan(
        plan: PaymentLotAllocationPlan,
        createdAtMillis: Long,
    ): StoredPaymentLotAllocationPlan = storeCall {
        database.withTransaction {
            dao.insertAllocationPlan(plan.toEntity(createdAtMillis))
            plan.allocations.forEach {
                dao.insertAllocation(it.toEntity(plan.walletRootId))
            }
            StoredPaymentLotAllocationPlan(plan, createdAtMillis)
        }
    }

    suspend fun allocationPlan(
        walletRootId: String,
        planId: String,
    ): StoredPaymentLotAllocationPlan? = storeCall {
        requireRoot(walletRootId)
        requireHex(planId, "planId")
        database.withTransaction {
            dao.plan(walletRootId, planId)?.let {
                validatedStoredPlan(it)
            }
        }
    }

    suspend fun allocationPlans(
        walletRootId: String,
        limit: Int,
        after: PaymentLotAllocationPlanPageCursor? = null,
    ): List<StoredPaymentLotAllocationPlan> = storeCall {
        requireRoot(walletRootId)
        require(limit in 1..100)
        if (after != null) require(after.walletRootId == walletRootId)
        database.withTransaction {
            dao.allocationPlans(
                walletRootId,
                limit,
                after?.createdAtMillis ?: -1,
                after?.planId.orEmpty(),
            ).map { validatedStoredPlan(it) }
        }
    }

    suspend fun fetchExportAllocationPlans(
        walletRootId: String,
        disposalEventIds: List<String>,
        quoteCurrency: String,
        outputScale: Int,
        exportedAtMillis: Long,
    ): List<PaymentLotAllocationPlan> = storeCall {
        requireCurrency(quoteCurrency)
        require(exportedAtMillis > 0)
        // An empty list returns before any uniqueness or hex checks.
        if (disposalEventIds.isEmpty()) return@storeCall emptyList()
        requireUnique(disposalEventIds, "export allocation disposal")
        disposalEventIds.forEach { requireHex(it, "disposalEventId") }
        database.withTransaction {
            disposalEventIds.map { disposalEventId ->
                val plans = dao.allocationPlansForDisposalCurrency(
                    walletRootId,
                    disposalEventId,
                    quoteCurrency,
                    1,
                )
                // At most one plan is fetched per disposal event and currency. None found is
                // MissingEntity.
                val stored = plans.singleOrNull()?.let {
                    validatedStoredPlan(it)
                } ?: storeFail(PaymentValuationStoreFailure.MissingEntity)
                if (stored.createdAtMillis > exportedAtMillis) storeFail(PaymentValuationStoreFailure.InvalidState)
                // Every allocation needs a valuation point for its output classification.
                if (stored.plan.allocations.any {
                        stored.plan.outputValuationPoints[it.outputClassification] == null
                    }) {
                    storeFail(PaymentValuationStoreFailure.InvalidState)
                }
                // outputScale replaces the stored value only in the returned copy. Each allocated
                // lot is still revalidated.
                val plan = stored.plan.copy(outputScale = outputScale)
                plan.allocations.forEach {
                    validatedLot(
                        dao.lot(walletRootId, it.lotId)
                            ?: storeFail(PaymentValuationStoreFailure.InvalidState),
                    )
                }
                plan
            }
        }
    }

    suspend fun deleteRoot(walletRootId: String) = storeCall {
        requireRoot(walletRootId)
        database.withTransaction {
            // Rows are deleted children first, the reverse of insert order, in one transaction, so
            // a partial delete is never committed.
            dao.deleteAllocations(walletRootId)
            dao.deletePlans(walletRootId)
            dao.deleteLots(walletRootId)
            dao.deleteRevisions(walletRootId)
            dao.deleteValuations(walletRootId)
            // Unit keeps the transaction result from being the last DAO call's return value.
            Unit
        }
    }

    internal suspend fun verifyAllStoredData() {
        database.withTransaction {
            val valuations = dao.allValuationsForIntegrity()
            val revisions = dao.allRevisionsForIntegrity()
            val lots = dao.allLotsForIntegrity()
            val plans = dao.allPlansForIntegrity()
            val allocations = dao.allAllocationsForIntegrity()
            verifyIntegritySnapshot(
                valuations,
                revisions,
                lots,
                plans,
                allocations,
            )
        }
    }

    private suspend fun allIntegrityRows(): PaymentValuationIntegrityRows =
        PaymentValuationIntegrityRows(
            valuations = dao.allValuationsForIntegrity(),
            revisions = dao.allRevisionsForIntegrity(),
            lots = dao.allLotsForIntegrity(),
            plans = dao.allPlansForIntegrity(),
            allocations = dao.allAllocationsForIntegrity(),
        )

    // Every row of the snapshot must belong to the snapshot's wallet root.
    private fun PaymentValuationBackupSnapshot.requireSnapshotScope() {
        listOf(
            valuations.map { it.walletRootId },
            revisions.map { it.walletRootId },
            acquisitionLots.map { it.walletRootId },
            allocationPlans.map { it.walletRootId },
            allocations.map { it.walletRootId },
        ).flatten().forEach {
            if (it != walletRootId) storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
    }

    private suspend fun validatedValuation(
        valuation: PaymentValuationEntity,
    ): List<PaymentValuationPoint> = validateValuationChain(
        valuation,
        dao.revisionsForValuation(valuation.walletRootId, valuation.valuationId),
    )

    private suspend fun validatedLot(
        entity: PaymentAcquisitionLotEntity,
    ): AcquisitionLot {
        val lot = entity.toDomain()
        // The lot's valuation must exist and its chain must contain the referenced revision
        // exactly once. The lot must also match that revision.
        val point = validatedValuation(
            dao.valuation(lot.walletRootId, lot.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.InvalidState),
        ).singleOrNull { it.revisionSha256 == lot.valuationRevisionSha256 }
            ?: storeFail(PaymentValuationStoreFailure.InvalidState)
        if (!lot.matches(point)) storeFail(PaymentValuationStoreFailure.InvalidState)
        return lot
    }

    private suspend fun validatedStoredPlan(
        entity: PaymentLotAllocationPlanEntity,
    ): StoredPaymentLotAllocationPlan {
        val allocations = dao.allocationsForPlan(
            entity.walletRootId,
            entity.planId,
        )
        // The allocation rows and the lots they reference, keyed by lot id, are all validated
        // before the plan is checked against them.
        val lots = allocations.associate {
            it.lotId to validatedLot(
                dao.lot(entity.walletRootId, it.lotId)
                    ?: storeFail(PaymentValuationStoreFailure.InvalidState),
            )
        }
        return validateStoredPlan(entity, allocations, lots)
    }

    /**
     * Cancellation is rethrown before the broad catches so coroutine cancellation is never turned
     * into a storage failure. Store exceptions pass through unchanged. A PaymentValuationException
     * with AmountOverflow becomes AmountOverflow, and every other code becomes InvalidState.
     * Anything else becomes StorageConflict when a constraint is in its cause chain, otherwise
     * LocalStorage.
     */
    private suspend fun <T> storeCall(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: PaymentValuationStoreException) {
        throw error
    } catch (error: PaymentValuationException) {
        throw PaymentValuationStoreException(
            if (error.code == PaymentValuationFailureCode.AmountOverflow) {
                PaymentValuationStoreFailure.AmountOverflow
            } else {
                PaymentValuationStoreFailure.InvalidState
            },
            error,
        )
    } catch (error: ArithmeticException) {
        throw PaymentValuationStoreException(PaymentValuationStoreFailure.AmountOverflow, error)
    } catch (error: Throwable) {
        throw PaymentValuationStoreException(
            if (error.hasConstraintCause()) {
                PaymentValuationStoreFailure.StorageConflict
            } else {
                PaymentValuationStoreFailure.LocalStorage
            },
            error,
        )
    }
}
