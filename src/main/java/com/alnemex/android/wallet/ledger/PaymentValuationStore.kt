/*
 * Keeps a wallet root's payment valuations, acquisition lots and lot allocation plans in a Room
 * database and checks every row read back against the rules that govern it. A valuation is a
 * revision chain: revision 0 has no predecessor, and each later revision must equal what
 * PaymentValuation.appendRevision builds from the one before it. A lot refers to one revision of a
 * valuation by hash. A plan draws amounts from lots in positions and carries
 * remaining-before/after balances. Public store methods run inside storeCall, which turns any
 * failure into a PaymentValuationStoreException. Internal helpers rebuild domain objects from
 * entities and reject any inconsistency as InvalidState, while bad caller input fails as
 * InvalidRequest.
 */
package com.alnemex.android.wallet.ledger

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.wallet.ledger.hasRootRows as hasRootRowsInStore
import com.alnemex.android.wallet.ledger.backupSnapshot as backupSnapshotInStore
import com.alnemex.android.wallet.ledger.replaceBackupSnapshot as replaceBackupSnapshotInStore
import com.alnemex.android.wallet.ledger.latestValuation as latestValuationInStore
import com.alnemex.android.wallet.ledger.latestValuationForEvent as latestValuationForEventInStore
import com.alnemex.android.wallet.ledger.valuationRevision as valuationRevisionInStore
import com.alnemex.android.wallet.ledger.valuationsForEvent as valuationsForEventInStore
import com.alnemex.android.wallet.ledger.fetchExportValuations as fetchExportValuationsInStore
import com.alnemex.android.wallet.ledger.availableLots as availableLotsInStore
import com.alnemex.android.wallet.ledger.fetchExportAllocationPlans as fetchExportAllocationPlansInStore
import com.alnemex.android.wallet.ledger.deleteRoot as deleteRootInStore
import java.math.BigInteger
import java.util.concurrent.CancellationException

/**
 * Each call shares one database and one DAO. Reads and writes are passed to top-level extension
 * helpers, to transaction or request objects that get this store, or to the validation functions
 * below.
 */
class PaymentValuationStore(
    internal val database: PaymentValuationDatabase,
) {
    /**
     * Obtained once at construction and reused by every call and by the helper objects that
     * receive this store.
     */
    internal val dao = database.valuationDao()

    // Each public call runs its piece inside storeCall, so failures come out as store failures.
    suspend fun hasRootRows(walletRootId: String): Boolean = storeCall { hasRootRowsInStore(walletRootId) }

    internal suspend fun backupSnapshot(walletRootId: String): PaymentValuationBackupSnapshot =
        storeCall { backupSnapshotInStore(walletRootId) }

    internal suspend fun replaceBackupSnapshot(snapshot: PaymentValuationBackupSnapshot) =
        storeCall { replaceBackupSnapshotInStore(snapshot) }

    /**
     * The insert transaction object gets this store and the point, and its bound invoke reference
     * runs as the storeCall block.
     */
    suspend fun insertInitialValuation(point: PaymentValuationPoint): PaymentValuationPoint =
        storeCall(InitialValuationInsertTransaction(this, point)::invoke)

    /**
     * Appends revision N+1 using optimistic concurrency. The caller passes the head hash it last
     * saw. Inside one transaction the current chain is loaded and fully validated, the head is
     * moved with a compare-and-set, the revision row is inserted, and the chain is read back and
     * checked again. Any failure thrown inside withTransaction rolls back both the head update and
     * the insert.
     */
    suspend fun appendRevision(point: PaymentValuationPoint, expectedLatestRevisionSha256: String): PaymentValuationPoint {
        // Revision 0 is never accepted here, because requireInitialPoint reserves it for the first
        // point. These checks throw a store exception directly, before any database access.
        if (!point.isValid || point.revision <= 0 || !PaymentLedgerCanonical.isHash(expectedLatestRevisionSha256)) {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
        return storeCall { database.withTransaction {
            val entity = dao.valuation(point.walletRootId, point.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.NotFound)
            // last() cannot see an empty list, because validateValuationChain fails on a chain
            // with no revisions.
            val latest = validatedValuation(entity).last()
            // Re-submitting the already stored latest revision is accepted as a no-op.
            if (entity.latestRevisionSha256 == point.revisionSha256) {
                // A replay must match the stored head in every field, and the caller's expected
                // hash must be the point's predecessor. Example: the chain is r0(h0), r1(h1).
                // Sending r1 with expected h0 returns r1. Sending r1 with expected h1 is a
                // conflict.
                if (latest != point || expectedLatestRevisionSha256 != point.previousRevisionSha256) {
                    storeFail(PaymentValuationStoreFailure.StorageConflict)
                }
                return@withTransaction point
            }
            // The caller must have seen the current head. If another append moved the head since,
            // this request is a conflict and not a replay.
            if (entity.latestRevisionSha256 != expectedLatestRevisionSha256) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            // latestRevision is an Int, so a chain already at Int.MAX_VALUE cannot grow, and that
            // case is reported as AmountOverflow. Example: latestRevision 4 means the point must
            // carry revision 5.
            val expectedRevision = try {
                Math.addExact(entity.latestRevision, 1)
            } catch (error: ArithmeticException) {
                throw PaymentValuationStoreException(PaymentValuationStoreFailure.AmountOverflow, error)
            }
            val next = PaymentValuation.appendRevision(latest, point)
            // The submitted point must be exactly what the domain append produces from the stored
            // head. A result that is not Valued, or that differs in any field, is rejected.
            if (expectedRevision != point.revision || next !is PaymentValuationResult.Valued || next.point != point) {
                storeFail(PaymentValuationStoreFailure.InvalidRequest)
            }
            // The update is keyed on the old revision number and hash. Any result other than 1 is
            // treated as a conflict, so two writers that both passed the checks above cannot both
            // move the head.
            if (
                dao.compareAndSetLatestRevision(
                    point.walletRootId,
                    point.valuationId,
                    entity.latestRevision,
                    expectedLatestRevisionSha256,
                    point.revision,
                    point.revisionSha256,
                ) != 1
            ) {
                storeFail(PaymentValuationStoreFailure.StorageConflict)
            }
            // If this insert hits a database constraint, storeCall reports it as StorageConflict,
            // and the transaction undoes the head move.
            dao.insertRevision(point.toRevisionEntity())
            // The chain is read back and validated inside the same transaction. If the committed
            // state does not end in this point, InvalidState is thrown and everything rolls back.
            val updated = dao.valuation(point.walletRootId, point.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.InvalidState)
            if (validatedValuation(updated).lastOrNull() != point) {
                storeFail(PaymentValuationStoreFailure.InvalidState)
            }
            point
        } }
    }

    suspend fun latestValuation(walletRootId: String, valuationId: String): PaymentValuationPoint =
        storeCall { latestValuationInStore(walletRootId, valuationId) }

    suspend fun latestValuationForEvent(
        walletRootId: String,
        eventId: String,
        quoteCurrency: String,
    ): PaymentValuationPoint = storeCall { latestValuationForEventInStore(walletRootId, eventId, quoteCurrency) }

    suspend fun valuationRevision(walletRootId: String, valuationId: String, revision: Int): PaymentValuationPoint =
        storeCall { valuationRevisionInStore(walletRootId, valuationId, revision) }

    suspend fun valuationsForEvent(
        walletRootId: String,
        eventId: String,
        limit: Int,
        after: PaymentValuationPageCursor? = null,
    ): List<PaymentValuationPoint> = storeCall { valuationsForEventInStore(walletRootId, eventId, limit, after) }

    suspend fun fetchExportValuations(
        walletRootId: String,
        eventIds: List<String>,
        quoteCurrency: String,
        exportedAtMillis: Long,
    ): List<PaymentValuationPoint> =
        storeCall { fetchExportValuationsInStore(walletRootId, eventIds, quoteCurrency, exportedAtMillis) }

    suspend fun insertAcquisitionLot(lot: AcquisitionLot): AcquisitionLot =
        storeCall(AcquisitionLotInsertTransaction(this, lot)::invoke)

    /**
     * AcquisitionLotRequest is passed to storeCall directly, so it must itself be a suspend () ->
     * AcquisitionLot. allocationPlan and allocationPlans follow the same pattern.
     */
    suspend fun acquisitionLot(walletRootId: String, lotId: String): AcquisitionLot =
        storeCall(AcquisitionLotRequest(this, walletRootId, lotId))

    suspend fun availableLots(
        walletRootId: String,
        quoteCurrency: String,
        limit: Int,
        after: PaymentAcquisitionLotPageCursor? = null,
    ): List<AcquisitionLot> = storeCall { availableLotsInStore(walletRootId, quoteCurrency, limit, after) }

    suspend fun applyAllocationPlan(
        plan: PaymentLotAllocationPlan,
        createdAtMillis: Long,
    ): StoredPaymentLotAllocationPlan = storeCall { applyAllocationPlanAction(plan, createdAtMillis) }

    suspend fun allocationPlan(walletRootId: String, planId: String): StoredPaymentLotAllocationPlan =
        storeCall(AllocationPlanRequest(this, walletRootId, planId))

    suspend fun allocationPlans(
        walletRootId: String,
        limit: Int,
        after: PaymentLotAllocationPlanPageCursor? = null,
    ): List<StoredPaymentLotAllocationPlan> = storeCall(AllocationPlansRequest(walletRootId, limit, after, this))

    suspend fun fetchExportAllocationPlans(
        walletRootId: String,
        disposalEventIds: List<String>,
        quoteCurrency: String,
        outputScale: Int,
        exportedAtMillis: Long,
    ): List<PaymentLotAllocationPlan> = storeCall {
        fetchExportAllocationPlansInStore(walletRootId, disposalEventIds, quoteCurrency, outputScale, exportedAtMillis)
    }

    suspend fun deleteRoot(walletRootId: String) = storeCall { deleteRootInStore(walletRootId) }

    /**
     * Throws InvalidRequest directly. Inside storeCall that exception is rethrown unchanged, not
     * remapped.
     */
    internal fun requireRoot(walletRootId: String) {
        if (!PaymentLedgerCanonical.isRootId(walletRootId)) storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }

    /**
     * All five tables are read inside one transaction, so the cross-table checks see one
     * consistent state. This method does not use storeCall, so database errors come out unmapped,
     * while integrity failures come out as InvalidState.
     */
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

    /**
     * Unlike verifyAllStoredData, these five reads are separate calls with no enclosing
     * transaction here, and no storeCall mapping.
     */
    internal suspend fun allIntegrityRows(): PaymentValuationIntegrityRows =
        PaymentValuationIntegrityRows(
            valuations = dao.allValuationsForIntegrity(),
            revisions = dao.allRevisionsForIntegrity(),
            lots = dao.allLotsForIntegrity(),
            plans = dao.allPlansForIntegrity(),
            allocations = dao.allAllocationsForIntegrity(),
        )

    // Every row of the snapshot must belong to the snapshot's wallet root.
    internal fun PaymentValuationBackupSnapshot.requireSnapshotScope() {
        // Row ids from all five lists are checked against the snapshot's own root. A stray row is
        // InvalidRequest, because the snapshot is caller input. Empty lists pass.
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

    /**
     * validateValuationChain requires revision i at list index i, so the DAO must return this
     * valuation's revisions ordered by revision starting at 0.
     */
    internal suspend fun validatedValuation(
        valuation: PaymentValuationEntity,
    ): List<PaymentValuationPoint> = validateValuationChain(
        valuation,
        dao.revisionsForValuation(valuation.walletRootId, valuation.valuationId),
    )

    /**
     * The lot's valuation must exist and pass chain validation. Exactly one revision in that chain
     * must carry the lot's revision hash, and the lot's ids and unit price must match that
     * revision. Any miss is InvalidState.
     */
    internal suspend fun validatedLot(
        entity: PaymentAcquisitionLotEntity,
    ): AcquisitionLot {
        val lot = entity.toDomain()
        val point = validatedValuation(
            dao.valuation(lot.walletRootId, lot.valuationId)
                ?: storeFail(PaymentValuationStoreFailure.InvalidState),
        ).singleOrNull { it.revisionSha256 == lot.valuationRevisionSha256 }
            ?: storeFail(PaymentValuationStoreFailure.InvalidState)
        if (!lot.matches(point)) storeFail(PaymentValuationStoreFailure.InvalidState)
        return lot
    }

    /**
     * Every allocation row's lot is loaded and validated first. A missing lot is InvalidState. If
     * two allocations share a lot id, associate keeps one entry, but validateStoredPlan then
     * rejects the duplicate ids.
     */
    internal suspend fun validatedStoredPlan(
        entity: PaymentLotAllocationPlanEntity,
    ): StoredPaymentLotAllocationPlan {
        val allocations = dao.allocationsForPlan(
            entity.walletRootId,
            entity.planId,
        )
        val lots = allocations.associate {
            it.lotId to validatedLot(
                dao.lot(entity.walletRootId, it.lotId)
                    ?: storeFail(PaymentValuationStoreFailure.InvalidState),
            )
        }
        return validateStoredPlan(entity, allocations, lots)
    }

    /**
     * Clauses are matched in order, so the order is significant. Cancellation is rethrown
     * untouched, so coroutine cancellation still works. Existing store exceptions keep their
     * failure. Domain exceptions become AmountOverflow or InvalidState. ArithmeticException, for
     * example from Math.addExact, becomes AmountOverflow. Anything else, such as a database error,
     * becomes StorageConflict if a constraint error appears in its cause chain, and LocalStorage
     * otherwise.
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

/**
 * Checks a requested allocation plan before it is stored. It returns the updated lots keyed by id,
 * and the allocated lot ids in allocation order, since a linked set keeps insertion order. Every
 * failure is InvalidRequest except amount overflow.
 */
internal fun validatePlanRequest(
    plan: PaymentLotAllocationPlan,
    createdAtMillis: Long
): ValidatedPlanRequest {
    // The scale range 0..18 is the same one enforced on stored plans and by exactCostTotal.
    if (
        !PaymentLedgerCanonical.isRootId(plan.walletRootId) ||
        !PaymentLedgerCanonical.isHash(plan.disposalEventId) ||
        !PaymentLedgerCanonical.isHash(plan.planId) ||
        !PaymentValuationCanonical.isQuoteCurrency(plan.quoteCurrency) ||
        plan.outputScale !in 0..18 ||
        createdAtMillis <= 0L ||
        plan.allocations.isEmpty()
    ) {
        storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }
    val allocationLotIds = plan.allocations.map { it.lotId }.toSet()
    // A lot may appear at most once among the allocations and at most once among the updated lots.
    if (
        allocationLotIds.size != plan.allocations.size ||
        plan.updatedLots.distinctBy { it.lotId }.size != plan.updatedLots.size
    ) {
        storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }
    val updates = plan.updatedLots.associateBy { it.lotId }
    // Each updated lot must be valid and belong to the plan's root and quote currency.
    plan.updatedLots.forEach { lot ->
        if (!lot.isValid() || lot.walletRootId != plan.walletRootId || lot.quoteCurrency != plan.quoteCurrency) {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
    }
    var consumed = 0L
    // Every allocation needs a hash lot id, a positive amount, a cost at the plan's output scale,
    // and a matching entry in updatedLots.
    plan.allocations.forEach { allocation ->
        if (
            !PaymentLedgerCanonical.isHash(allocation.lotId) ||
            allocation.amountSompi <= 0L ||
            allocation.acquisitionCost.scale != plan.outputScale ||
            !updates.containsKey(allocation.lotId)
        ) {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
        // The total consumed is a Long. Overflow throws ArithmeticException, which storeCall maps
        // to AmountOverflow.
        consumed = Math.addExact(consumed, allocation.amountSompi)
    }
    val expectedCost =
        if (consumed > 0L) {
            // The total is summed exactly at the output scale. Example: coefficients 1250 and 725
            // at scale 2 give coefficient 1975 at scale 2.
            exactCostTotal(
                costs = plan.allocations.map { it.acquisitionCost },
                outputScale = plan.outputScale,
                failure = PaymentValuationStoreFailure.AmountOverflow
            )
        } else {
            storeFail(PaymentValuationStoreFailure.InvalidRequest)
        }
    // The declared total must equal the exact sum, and the plan id must equal the canonical id
    // computed from the plan. A plan whose contents were changed under the same id is therefore
    // rejected.
    if (
        expectedCost != plan.totalAcquisitionCost ||
        plan.totalAcquisitionCost.scale != plan.outputScale ||
        PaymentValuationCanonical.planId(plan) != plan.planId
    ) {
        storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }
    return ValidatedPlanRequest(
        updatedLotsById = updates,
        allocatedLotIds = plan.allocations.mapTo(linkedSetOf()) { it.lotId }
    )
}

/**
 * Checks every row against every other row. It validates each valuation chain and indexes its
 * points by root, valuation and revision hash. It resolves each lot to the point it references and
 * checks that plan sequences are gapless per root. It validates each plan against its allocations
 * and lots, and finally replays each lot's allocations against its stored balance. All failures
 * are InvalidState.
 */
internal fun verifyIntegritySnapshot(
    valuations: List<PaymentValuationEntity>,
    revisions: List<PaymentValuationRevisionEntity>,
    lots: List<PaymentAcquisitionLotEntity>,
    plans: List<PaymentLotAllocationPlanEntity>,
    allocations: List<PaymentLotAllocationEntity>
) {
    val valuationsById = valuations.associateBy { ValuationKey(it.walletRootId, it.valuationId) }
    // associateBy keeps only the last row for a repeated key, so a smaller map means duplicate
    // valuation keys.
    if (valuationsById.size != valuations.size) invalidStoredState()
    val revisionsByValuation = revisions.groupBy { ValuationKey(it.walletRootId, it.valuationId) }
    // Revisions whose valuation header does not exist are rejected.
    if (revisionsByValuation.keys.any { key -> !valuationsById.containsKey(key) }) invalidStoredState()
    // Keys include the revision hash. Two revisions with the same hash in one valuation collide
    // here and fail.
    val pointsByIdentity = mutableMapOf<Triple<String, String, String>, PaymentValuationPoint>()
    valuations.forEach { valuation ->
        validateValuationChain(
            valuation,
            revisionsByValuation[ValuationKey(valuation.walletRootId, valuation.valuationId)].orEmpty()
        ).forEach { point ->
            if (
                pointsByIdentity.put(
                    Triple(point.walletRootId, point.valuationId, point.revisionSha256),
                    point
                ) != null
            ) {
                invalidStoredState()
            }
        }
    }
    val lotsById = mutableMapOf<LotKey, AcquisitionLot>()
    // Each lot must reference an existing, validated revision and match its ids and unit price.
    // Lot keys must be unique per root.
    lots.forEach { entity ->
        val lot = entity.toDomain()
        val point =
            pointsByIdentity[Triple(lot.walletRootId, lot.valuationId, lot.valuationRevisionSha256)]
                ?: invalidStoredState()
        if (!lot.matches(point)) invalidStoredState()
        if (lotsById.put(LotKey(lot.walletRootId, lot.lotId), lot) != null) {
            invalidStoredState()
        }
    }
    // Application sequences must run 1, 2, 3, ... without gaps within each wallet root.
    plans.groupBy { it.walletRootId }.values.forEach { rootPlans ->
        rootPlans.sortedWith(
            compareBy(PaymentLotAllocationPlanEntity::applicationSequence, PaymentLotAllocationPlanEntity::planId)
        ).forEachIndexed { index, plan ->
            if (
                plan.applicationSequence != index.toLong() + 1L ||
                plan.applicationSequence == Long.MAX_VALUE
            ) {
                invalidStoredState()
            }
        }
    }
    val plansByKey = plans.associateBy { PlanKey(it.walletRootId, it.planId) }
    // A repeated plan key shrinks the map and fails.
    if (plansByKey.size != plans.size) invalidStoredState()
    val allocationsByPlan = allocations.groupBy { PlanKey(it.walletRootId, it.planId) }
    // Allocations whose plan does not exist are rejected.
    if (allocationsByPlan.keys.any { key -> !plansByKey.containsKey(key) }) invalidStoredState()
    plans.forEach { plan ->
        val planAllocations = allocationsByPlan[PlanKey(plan.walletRootId, plan.planId)].orEmpty()
        // Each allocation's lot is looked up by root and lot id. An allocation pointing at an
        // unknown lot fails before plan validation.
        val planLots = planAllocations.associate { allocation ->
            allocation.lotId to (lotsById[LotKey(allocation.walletRootId, allocation.lotId)] ?: invalidStoredState())
        }
        validateStoredPlan(plan, planAllocations, planLots)
    }
    val planSequence = plans.associate { PlanKey(it.walletRootId, it.planId) to it.applicationSequence }
    val allocationsByLot = allocations.groupBy { LotKey(it.walletRootId, it.lotId) }
    // Allocations for unknown lots are rejected here as well, by lot key.
    if (allocationsByLot.keys.any { key -> !lotsById.containsKey(key) }) invalidStoredState()
    // Replay every lot's allocations in application order and check the stored balances.
    lotsById.forEach { (key, lot) ->
        var remaining = lot.amountSompi
        // Allocations are replayed in plan application order, then by position within the plan.
        // Example: a lot of 100 with 30 in plan 1 and 50 in plan 2 must store 100→70 and 70→20,
        // and the lot's remaining amount must be 20.
        allocationsByLot[key].orEmpty().sortedWith(
            compareBy<PaymentLotAllocationEntity>(
                { planSequence[PlanKey(it.walletRootId, it.planId)] ?: Long.MAX_VALUE },
                PaymentLotAllocationEntity::position
            )
        ).forEach { allocation ->
            if (
                allocation.remainingBeforeSompi != remaining ||
                allocation.amountSompi <= 0L ||
                allocation.amountSompi > remaining
            ) {
                invalidStoredState()
            }
            remaining -= allocation.amountSompi
            if (allocation.remainingAfterSompi != remaining) invalidStoredState()
        }
        if (remaining != lot.remainingSompi) invalidStoredState()
    }
}

/**
 * Rebuilds a valuation's domain points from its header and revision rows. The list must be ordered
 * by revision. Every mismatch is InvalidState.
 */
internal fun validateValuationChain(
    valuation: PaymentValuationEntity,
    revisions: List<PaymentValuationRevisionEntity>
): List<PaymentValuationPoint> {
    // The valuation id must be the canonical id of root, event and currency. The row count must be
    // latestRevision + 1, for example 3 rows for latestRevision 2. Both sides are compared as Long
    // so Int.MAX_VALUE + 1 cannot wrap.
    if (
        !PaymentLedgerCanonical.isRootId(valuation.walletRootId) ||
        !PaymentLedgerCanonical.isHash(valuation.valuationId) ||
        !PaymentLedgerCanonical.isHash(valuation.eventId) ||
        !PaymentValuationCanonical.isQuoteCurrency(valuation.quoteCurrency) ||
        valuation.latestRevision < 0 ||
        !PaymentLedgerCanonical.isHash(valuation.latestRevisionSha256) ||
        valuation.createdAtMillis <= 0L ||
        valuation.valuationId != PaymentValuationCanonical.valuationId(
            valuation.walletRootId,
            valuation.eventId,
            valuation.quoteCurrency
        ) ||
        revisions.size.toLong() != valuation.latestRevision.toLong() + 1L
    ) {
        invalidStoredState()
    }
    var previous: PaymentValuationPoint? = null
    // Index i must hold revision i, with the same ids, event and currency as the header.
    val domainPoints = revisions.mapIndexed { expectedRevision, entity ->
        if (
            entity.walletRootId != valuation.walletRootId ||
            entity.valuationId != valuation.valuationId ||
            entity.eventId != valuation.eventId ||
            entity.quoteCurrency != valuation.quoteCurrency ||
            entity.revision != expectedRevision
        ) {
            invalidStoredState()
        }
        val point = entity.toDomain()
        val predecessor = previous
        if (predecessor == null) {
            // The first row must be revision 0 with no previous hash. Each later row must be
            // exactly the result of appending it to its predecessor, which ties revision numbers
            // and previous hashes together.
            if (point.revision != 0 || point.previousRevisionSha256 != null) invalidStoredState()
        } else {
            val appended = PaymentValuation.appendRevision(predecessor, point)
            if (appended !is PaymentValuationResult.Valued || appended.point != point) {
                invalidStoredState()
            }
        }
        previous = point
        point
    }
    val root = domainPoints.firstOrNull() ?: invalidStoredState()
    val latest = domainPoints.last()
    // The header's creation time is the root revision's capture time, and its head fields must
    // name the last revision.
    if (
        valuation.createdAtMillis != root.capturedAtMillis ||
        valuation.latestRevision != latest.revision ||
        valuation.latestRevisionSha256 != latest.revisionSha256
    ) {
        invalidStoredState()
    }
    return domainPoints
}

/**
 * Rebuilds a stored plan from its row, its allocation rows in position order, and its already
 * validated lots keyed by lot id. Every mismatch is InvalidState.
 */
private fun validateStoredPlan(
    entity: PaymentLotAllocationPlanEntity,
    allocations: List<PaymentLotAllocationEntity>,
    lotsById: Map<String, AcquisitionLot>
): StoredPaymentLotAllocationPlan {
    // Allocation lot ids must be distinct, and a plan needs at least one allocation and a positive
    // sequence.
    if (
        !PaymentLedgerCanonical.isRootId(entity.walletRootId) ||
        !PaymentLedgerCanonical.isHash(entity.planId) ||
        !PaymentLedgerCanonical.isHash(entity.disposalEventId) ||
        !PaymentValuationCanonical.isQuoteCurrency(entity.quoteCurrency) ||
        entity.outputScale !in 0..18 ||
        entity.createdAtMillis <= 0L ||
        entity.applicationSequence <= 0L ||
        allocations.isEmpty() ||
        allocations.map { it.lotId }.toSet().size != allocations.size
    ) {
        invalidStoredState()
    }
    // The method is decoded by persisted value. An unknown value, or a value shared by more than
    // one entry, fails.
    val method = PaymentLotSelectionMethod.entries.singleOrNull {
        it.persistedValue == entity.method
    } ?: invalidStoredState()
    val storedTotal = exactDecimalFromStorage(
        entity.totalAcquisitionCostCoefficient,
        entity.totalAcquisitionCostScale
    )
    if (storedTotal.scale != entity.outputScale) invalidStoredState()
    // Positions must run 0, 1, 2, … in list order, and remainingAfter must equal remainingBefore
    // minus the amount. The subtraction cannot go below zero, because the amount is positive and
    // not larger than remainingBefore.
    val domainAllocations = allocations.mapIndexed { expectedIndex, allocation ->
        if (
            allocation.walletRootId != entity.walletRootId ||
            allocation.planId != entity.planId ||
            allocation.position != expectedIndex ||
            allocation.amountSompi <= 0L ||
            allocation.remainingBeforeSompi < allocation.amountSompi ||
            allocation.remainingAfterSompi !=
            allocation.remainingBeforeSompi - allocation.amountSompi
        ) {
            invalidStoredState()
        }
        val lot = lotsById[allocation.lotId] ?: invalidStoredState()
        // The lot must be in the plan's root and currency, and could not have had more remaining
        // than its original amount.
        if (
            lot.walletRootId != entity.walletRootId ||
            lot.quoteCurrency != entity.quoteCurrency ||
            allocation.remainingBeforeSompi > lot.amountSompi
        ) {
            invalidStoredState()
        }
        val storedCost = exactDecimalFromStorage(
            allocation.acquisitionCostCoefficient,
            allocation.acquisitionCostScale
        )
        // The cost is re-derived from the lot's unit price and the allocated amount at the plan
        // scale. The stored cost must equal it exactly, not just in value at some other scale.
        val derivedCost = persistedFiatCost(
            lot.unitPrice,
            allocation.amountSompi,
            entity.outputScale
        )
        if (storedCost.scale != entity.outputScale || storedCost != derivedCost) {
            invalidStoredState()
        }
        PaymentLotAllocationAudit(
            position = allocation.position,
            allocation = PaymentLotAllocation(allocation.lotId, allocation.amountSompi, storedCost),
            remainingBeforeSompi = allocation.remainingBeforeSompi,
            remainingAfterSompi = allocation.remainingAfterSompi
        )
    }
    val domainTotal = exactCostTotal(
        costs = domainAllocations.map { it.allocation.acquisitionCost },
        outputScale = entity.outputScale,
        failure = PaymentValuationStoreFailure.InvalidState
    )
    if (domainTotal != storedTotal) invalidStoredState()
    // Each updated lot is the lot as left by this plan, with remaining set to that allocation's
    // remainingAfter, not the lot's current remaining amount. The lots are sorted by lot id.
    val updatedLots = domainAllocations.map { audit ->
        lotsById.getValue(audit.allocation.lotId).copy(remainingSompi = audit.remainingAfterSompi)
    }.onEach { lot -> if (!lot.isValid()) invalidStoredState() }
        .sortedBy { it.lotId }
    val plan = PaymentLotAllocationPlan(
        planId = entity.planId,
        walletRootId = entity.walletRootId,
        disposalEventId = entity.disposalEventId,
        quoteCurrency = entity.quoteCurrency,
        method = method,
        outputScale = entity.outputScale,
        allocations = domainAllocations.map { it.allocation },
        totalAcquisitionCost = storedTotal,
        updatedLots = updatedLots
    )
    // The canonical id of the rebuilt plan must equal the stored planId.
    if (PaymentValuationCanonical.planId(plan) != entity.planId) invalidStoredState()
    return StoredPaymentLotAllocationPlan(
        plan = plan,
        applicationSequence = entity.applicationSequence,
        createdAtMillis = entity.createdAtMillis,
        audit = domainAllocations
    )
}

/**
 * Rebuilds a plan for export from its row and allocation rows alone. Without lots, costs are not
 * re-derived from unit prices. Lot ids are only checked to be hashes, costs only for scale and
 * total, and updatedLots is left empty when the planId is recomputed.
 */
internal fun validateExportPlan(
    entity: PaymentLotAllocationPlanEntity,
    allocations: List<PaymentLotAllocationEntity>
): PaymentLotAllocationPlan {
    if (
        !PaymentLedgerCanonical.isRootId(entity.walletRootId) ||
        !PaymentLedgerCanonical.isHash(entity.planId) ||
        !PaymentLedgerCanonical.isHash(entity.disposalEventId) ||
        !PaymentValuationCanonical.isQuoteCurrency(entity.quoteCurrency) ||
        entity.outputScale !in 0..18 ||
        entity.createdAtMillis <= 0L ||
        entity.applicationSequence <= 0L ||
        allocations.isEmpty() ||
        allocations.map { it.lotId }.toSet().size != allocations.size
    ) {
        invalidStoredState()
    }
    val method = PaymentLotSelectionMethod.entries.singleOrNull {
        it.persistedValue == entity.method
    } ?: invalidStoredState()
    val storedTotal = exactDecimalFromStorage(
        entity.totalAcquisitionCostCoefficient,
        entity.totalAcquisitionCostScale
    )
    if (storedTotal.scale != entity.outputScale) invalidStoredState()
    val domainAllocations = allocations.mapIndexed { expectedIndex, allocation ->
        if (
            allocation.walletRootId != entity.walletRootId ||
            allocation.planId != entity.planId ||
            allocation.position != expectedIndex ||
            !PaymentLedgerCanonical.isHash(allocation.lotId) ||
            allocation.amountSompi <= 0L ||
            allocation.remainingBeforeSompi < allocation.amountSompi ||
            allocation.remainingAfterSompi !=
            allocation.remainingBeforeSompi - allocation.amountSompi
        ) {
            invalidStoredState()
        }
        PaymentLotAllocation(
            lotId = allocation.lotId,
            amountSompi = allocation.amountSompi,
            acquisitionCost =
            exactDecimalFromStorage(
                allocation.acquisitionCostCoefficient,
                allocation.acquisitionCostScale
            ).also { if (it.scale != entity.outputScale) invalidStoredState() }
        )
    }
    val total = exactCostTotal(
        domainAllocations.map { it.acquisitionCost },
        entity.outputScale,
        PaymentValuationStoreFailure.InvalidState
    )
    if (total != storedTotal) invalidStoredState()
    val plan = PaymentLotAllocationPlan(
        planId = entity.planId,
        walletRootId = entity.walletRootId,
        disposalEventId = entity.disposalEventId,
        quoteCurrency = entity.quoteCurrency,
        method = method,
        outputScale = entity.outputScale,
        allocations = domainAllocations,
        totalAcquisitionCost = storedTotal,
        updatedLots = emptyList()
    )
    if (PaymentValuationCanonical.planId(plan) != entity.planId) invalidStoredState()
    return plan
}

/**
 * Tells whether a stored plan matches a request exactly, including the creation time. Only lots
 * present in the stored plan's updatedLots are compared: each must equal the requested lot with
 * the same id.
 */
internal fun StoredPaymentLotAllocationPlan.isExactReplay(
    requested: PaymentLotAllocationPlan,
    requestedCreatedAtMillis: Long
): Boolean {
    if (
        createdAtMillis != requestedCreatedAtMillis ||
        plan.planId != requested.planId ||
        plan.walletRootId != requested.walletRootId ||
        plan.disposalEventId != requested.disposalEventId ||
        plan.quoteCurrency != requested.quoteCurrency ||
        plan.method != requested.method ||
        plan.outputScale != requested.outputScale ||
        plan.allocations != requested.allocations ||
        plan.totalAcquisitionCost != requested.totalAcquisitionCost
    ) {
        return false
    }
    val requestedByLotId = requested.updatedLots.associateBy { it.lotId }
    return plan.updatedLots.all { storedLot ->
        requestedByLotId[storedLot.lotId] == storedLot
    }
}

/**
 * A first point must be valid, have revision 0 and have no predecessor hash.
 */
internal fun requireInitialPoint(point: PaymentValuationPoint) {
    if (!point.isValid || point.revision != 0 || point.previousRevisionSha256 != null) {
        storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }
}

internal fun requireHash(value: String) {
    if (!PaymentLedgerCanonical.isHash(value)) storeFail(PaymentValuationStoreFailure.InvalidRequest)
}

internal fun requireQuoteCurrency(value: String) {
    if (!PaymentValuationCanonical.isQuoteCurrency(value)) storeFail(PaymentValuationStoreFailure.InvalidRequest)
}

/**
 * Page sizes outside 1..500 are rejected, including 0 and negative values.
 */
internal fun requirePageLimit(limit: Int) {
    if (limit !in 1..500) storeFail(PaymentValuationStoreFailure.InvalidRequest)
}

/**
 * Accepts 1 to 500 distinct hashes. An empty list is rejected.
 */
internal fun requireUniqueHashes(values: List<String>) {
    if (
        values.size !in 1..500 ||
        values.toSet().size != values.size ||
        values.any { !PaymentLedgerCanonical.isHash(it) }
    ) {
        storeFail(PaymentValuationStoreFailure.InvalidRequest)
    }
}

internal fun requireExportedAt(exportedAtMillis: Long) {
    if (exportedAtMillis <= 0L) storeFail(PaymentValuationStoreFailure.InvalidRequest)
}

/**
 * The header's creation time is taken from the point's capture time, which validateValuationChain
 * only accepts for revision 0.
 */
internal fun PaymentValuationPoint.toValuationEntity(): PaymentValuationEntity =
    PaymentValuationEntity(
        walletRootId = walletRootId,
        valuationId = valuationId,
        eventId = eventId,
        quoteCurrency = quoteCurrency,
        latestRevision = revision,
        latestRevisionSha256 = revisionSha256,
        createdAtMillis = capturedAtMillis
    )

internal fun PaymentValuationPoint.toRevisionEntity(): PaymentValuationRevisionEntity =
    PaymentValuationRevisionEntity(
        walletRootId = walletRootId,
        valuationId = valuationId,
        revision = revision,
        revisionSha256 = revisionSha256,
        eventId = eventId,
        quoteCurrency = quoteCurrency,
        unitPriceCoefficient = unitPrice.coefficient,
        unitPriceScale = unitPrice.scale,
        source = source.persistedValue,
        method = method.persistedValue,
        sourceReference = sourceReference,
        evidenceSha256 = evidenceSha256,
        originalValue = originalValue,
        priceTimestampMillis = priceTimestampMillis,
        capturedAtMillis = capturedAtMillis,
        timeZoneOffsetMinutes = timeZoneOffsetMinutes,
        previousRevisionSha256 = previousRevisionSha256
    )

/**
 * Enum values with no match fail as InvalidState. Any other throwable from building the point is
 * also mapped to InvalidState, while store exceptions pass through with their own failure.
 */
private fun PaymentValuationRevisionEntity.toDomain(): PaymentValuationPoint =
    try {
        val decodedSource = PaymentValuationSource.entries.singleOrNull {
            it.persistedValue == source
        } ?: invalidStoredState()
        val decodedMethod = PaymentValuationMethod.entries.singleOrNull {
            it.persistedValue == method
        } ?: invalidStoredState()
        PaymentValuationPoint(
            valuationId = valuationId,
            revisionSha256 = revisionSha256,
            walletRootId = walletRootId,
            eventId = eventId,
            quoteCurrency = quoteCurrency,
            unitPrice = exactDecimalFromStorage(unitPriceCoefficient, unitPriceScale),
            source = decodedSource,
            method = decodedMethod,
            sourceReference = sourceReference,
            evidenceSha256 = evidenceSha256,
            originalValue = originalValue,
            priceTimestampMillis = priceTimestampMillis,
            capturedAtMillis = capturedAtMillis,
            timeZoneOffsetMinutes = timeZoneOffsetMinutes,
            revision = revision,
            previousRevisionSha256 = previousRevisionSha256
        ).also { if (!it.isValid) invalidStoredState() }
    } catch (exception: PaymentValuationStoreException) {
        throw exception
    } catch (_: Throwable) {
        invalidStoredState()
    }

internal fun AcquisitionLot.toEntity(): PaymentAcquisitionLotEntity =
    PaymentAcquisitionLotEntity(
        walletRootId = walletRootId,
        lotId = lotId,
        eventId = eventId,
        quoteCurrency = quoteCurrency,
        valuationId = valuationId,
        valuationRevisionSha256 = valuationRevisionSha256,
        unitPriceCoefficient = unitPrice.coefficient,
        unitPriceScale = unitPrice.scale,
        amountSompi = amountSompi,
        remainingSompi = remainingSompi,
        acquiredAtMillis = acquiredAtMillis
    )

/**
 * An invalid lot, or any error while building it, becomes InvalidState.
 */
private fun PaymentAcquisitionLotEntity.toDomain(): AcquisitionLot =
    try {
        AcquisitionLot(
            walletRootId = walletRootId,
            lotId = lotId,
            eventId = eventId,
            quoteCurrency = quoteCurrency,
            valuationId = valuationId,
            valuationRevisionSha256 = valuationRevisionSha256,
            unitPrice = exactDecimalFromStorage(unitPriceCoefficient, unitPriceScale),
            amountSompi = amountSompi,
            remainingSompi = remainingSompi,
            acquiredAtMillis = acquiredAtMillis
        ).also { if (!it.isValid()) invalidStoredState() }
    } catch (exception: PaymentValuationStoreException) {
        throw exception
    } catch (_: Throwable) {
        invalidStoredState()
    }

/**
 * Allocations and updated lots are not part of this row. The sequence and creation time come from
 * the caller.
 */
internal fun PaymentLotAllocationPlan.toEntity(
    createdAtMillis: Long,
    applicationSequence: Long
): PaymentLotAllocationPlanEntity =
    PaymentLotAllocationPlanEntity(
        walletRootId = walletRootId,
        planId = planId,
        disposalEventId = disposalEventId,
        quoteCurrency = quoteCurrency,
        method = method.persistedValue,
        outputScale = outputScale,
        totalAcquisitionCostCoefficient = totalAcquisitionCost.coefficient,
        totalAcquisitionCostScale = totalAcquisitionCost.scale,
        createdAtMillis = createdAtMillis,
        applicationSequence = applicationSequence
    )

/**
 * Compares the lot's basis with a valuation point. Amounts are not part of the comparison.
 */
internal fun AcquisitionLot.matches(point: PaymentValuationPoint): Boolean =
    walletRootId == point.walletRootId &&
        eventId == point.eventId &&
        quoteCurrency == point.quoteCurrency &&
        valuationId == point.valuationId &&
        valuationRevisionSha256 == point.revisionSha256 &&
        unitPrice == point.unitPrice

/**
 * Every field except remainingSompi is compared, so the same lot before and after an allocation
 * counts as the same basis.
 */
internal fun AcquisitionLot.hasSameBasis(other: AcquisitionLot): Boolean =
    lotId == other.lotId &&
        walletRootId == other.walletRootId &&
        eventId == other.eventId &&
        quoteCurrency == other.quoteCurrency &&
        valuationId == other.valuationId &&
        valuationRevisionSha256 == other.valuationRevisionSha256 &&
        unitPrice == other.unitPrice &&
        amountSompi == other.amountSompi &&
        acquiredAtMillis == other.acquiredAtMillis

/**
 * Malformed stored decimals surface as InvalidState rather than a raw parse error.
 */
private fun exactDecimalFromStorage(coefficient: String, scale: Int): PaymentExactDecimal =
    try {
        PaymentExactDecimal(coefficient, scale)
    } catch (_: Throwable) {
        invalidStoredState()
    }

/**
 * A cost that cannot be derived from stored values is treated as corrupt stored state.
 */
private fun persistedFiatCost(
    unitPrice: PaymentExactDecimal,
    amountSompi: Long,
    outputScale: Int
): PaymentExactDecimal =
    try {
        unitPrice.fiatAmount(amountSompi, outputScale)
    } catch (_: Throwable) {
        invalidStoredState()
    }

/**
 * Sums costs exactly at the given scale. The failure parameter lets request checks report
 * AmountOverflow while stored-data checks report InvalidState. Any cost at another scale fails
 * immediately.
 */
private fun exactCostTotal(
    costs: List<PaymentExactDecimal>,
    outputScale: Int,
    failure: PaymentValuationStoreFailure
): PaymentExactDecimal {
    if (
        outputScale !in 0..18 ||
        costs.any { it.scale != outputScale }
    ) {
        storeFail(failure)
    }
    // The running sum may never grow beyond 38 characters.
    var total = BigInteger.ZERO
    costs.forEach { cost ->
        total += BigInteger(cost.coefficient)
        // The length check counts a minus sign too. An empty cost list yields zero at the output
        // scale.
        if (total.toString().length > 38) storeFail(failure)
    }
    return try {
        PaymentExactDecimal(total.toString(), outputScale)
    } catch (error: Throwable) {
        throw PaymentValuationStoreException(failure, error)
    }
}

/**
 * Follows the cause chain. It matches SQLiteConstraintException, or any exception class whose
 * simple name contains "Constraint" in any case.
 */
private fun Throwable.hasConstraintCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is SQLiteConstraintException) return true
        val name = current.javaClass.simpleName
        if (name.contains("Constraint", ignoreCase = true)) return true
        current = current.cause
    }
    return false
}

/**
 * Sorts each list by stable keys so that snapshots with the same rows come out in the same order.
 * Plans follow application sequence and allocations follow plan then position.
 */
internal fun PaymentValuationBackupSnapshot.normalized(): PaymentValuationBackupSnapshot =
    copy(
        valuations = valuations.sortedBy { it.valuationId },
        revisions = revisions.sortedWith(
            compareBy(PaymentValuationRevisionEntity::valuationId, PaymentValuationRevisionEntity::revision)
        ),
        acquisitionLots = acquisitionLots.sortedBy { it.lotId },
        allocationPlans = allocationPlans.sortedWith(
            compareBy(PaymentLotAllocationPlanEntity::applicationSequence, PaymentLotAllocationPlanEntity::planId)
        ),
        allocations = allocations.sortedWith(
            compareBy(PaymentLotAllocationEntity::planId, PaymentLotAllocationEntity::position)
        )
    )

/**
 * Returning Nothing lets this be used after ?: and inside expressions, as the code above does.
 */
internal fun invalidStoredState(): Nothing =
    storeFail(PaymentValuationStoreFailure.InvalidState)

/**
 * Every store failure is thrown from here as a PaymentValuationStoreException without a cause.
 */
internal fun storeFail(failure: PaymentValuationStoreFailure): Nothing =
    throw PaymentValuationStoreException(failure)
