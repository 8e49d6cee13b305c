/*
 * Room data access for payment valuations, their revisions, acquisition lots, allocation plans and
 * allocations, with every read scoped by wallet root except the integrity dumps. Every insert
 * aborts on conflict, so a duplicate key throws instead of overwriting a row. Changes to a
 * valuation's latest revision and to a lot's remaining amount go through compare-and-set updates.
 * These return the number of rows changed, so a caller must treat 0 as a lost race or a missing
 * row. Paged reads use keyset pagination: the caller passes the sort key of the last row it
 * received to get the next page.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface PaymentValuationDao {
    /**
     * With ABORT, inserting a valuation whose key already exists throws, and nothing is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertValuation(valuation: PaymentValuationEntity)

    /**
     * Inserts a backup batch of valuations. Any conflicting row makes the statement throw.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupValuations(valuations: List<PaymentValuationEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRevision(revision: PaymentValuationRevisionEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupRevisions(revisions: List<PaymentValuationRevisionEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLot(lot: PaymentAcquisitionLotEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupLots(lots: List<PaymentAcquisitionLotEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPlan(plan: PaymentLotAllocationPlanEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupPlans(plans: List<PaymentLotAllocationPlanEntity>)

    /**
     * Inserts all of one plan's allocation rows in a single call.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAllocations(allocations: List<PaymentLotAllocationEntity>)

    /**
     * Returns null when the root has no valuation with this id.
     */
    @Query(
        "SELECT * FROM payment_valuations " +
            "WHERE wallet_root_id = :walletRootId AND valuation_id = :valuationId LIMIT 1",
    )
    /**
     * Returns null when this root has no valuation with this id.
     */
    suspend fun valuation(walletRootId: String, valuationId: String): PaymentValuationEntity?

    @Query(
        "SELECT * FROM payment_valuations " +
            "WHERE wallet_root_id = :walletRootId AND event_id = :eventId AND quote_currency = :quoteCurrency " +
            "LIMIT 1",
    )
    /**
     * Looks up a valuation by event and currency, the same inputs
     * PaymentValuationCanonical.valuationId hashes.
     */
    suspend fun valuationForEvent(
        walletRootId: String,
        eventId: String,
        quoteCurrency: String,
    ): PaymentValuationEntity?

    @Query(
        "SELECT * FROM payment_valuations " +
            "WHERE wallet_root_id = :walletRootId AND event_id IN (:eventIds) " +
            "AND quote_currency = :quoteCurrency " +
            "ORDER BY event_id ASC LIMIT " +
            PaymentValuationContract.MAX_HISTORY_EVENTS,
    )
    /**
     * Results are ordered by event id and capped at MAX_HISTORY_EVENTS rows, so a longer id list
     * can return fewer rows than it names.
     */
    suspend fun valuationsForEvents(
        walletRootId: String,
        eventIds: List<String>,
        quoteCurrency: String,
    ): List<PaymentValuationEntity>

    /**
     * Returns the first page of one event's valuations across all currencies, ordered by
     * (quote_currency, valuation_id).
     */
    @Query(
        "SELECT * FROM payment_valuations " +
            "WHERE wallet_root_id = :walletRootId AND event_id = :eventId " +
            "ORDER BY quote_currency ASC, valuation_id ASC LIMIT :limit",
    )
    suspend fun valuationsForEventFirstPage(
        walletRootId: String,
        eventId: String,
        limit: Int,
    ): List<PaymentValuationEntity>

    @Query(
        "SELECT * FROM payment_valuations " +
            "WHERE wallet_root_id = :walletRootId AND event_id = :eventId " +
            "AND (quote_currency > :afterQuoteCurrency OR " +
            "(quote_currency = :afterQuoteCurrency AND valuation_id > :afterValuationId)) " +
            "ORDER BY quote_currency ASC, valuation_id ASC LIMIT :limit",
    )
    /**
     * Pass the currency and valuation id of the last row already returned. After ("EUR", x), the
     * next row is either ("EUR", id > x) or any row whose currency sorts after "EUR".
     */
    suspend fun valuationsForEventAfter(
        walletRootId: String,
        eventId: String,
        afterQuoteCurrency: String,
        afterValuationId: String,
        limit: Int,
    ): List<PaymentValuationEntity>

    /**
     * Moves the latest revision forward only if both the stored revision number and its hash still
     * equal the expected values.
     */
    @Query(
        "UPDATE payment_valuations " +
            "SET latest_revision = :newRevision, latest_revision_sha256 = :newRevisionSha256 " +
            "WHERE wallet_root_id = :walletRootId AND valuation_id = :valuationId " +
            "AND latest_revision = :expectedRevision AND latest_revision_sha256 = :expectedRevisionSha256",
    )
    /**
     * Returns 1 when the update happened, and 0 when another write got there first or the
     * valuation does not exist.
     */
    suspend fun compareAndSetLatestRevision(
        walletRootId: String,
        valuationId: String,
        expectedRevision: Int,
        expectedRevisionSha256: String,
        newRevision: Int,
        newRevisionSha256: String,
    ): Int

    /**
     * Returns null when no revision has this number for the valuation.
     */
    @Query(
        "SELECT * FROM payment_valuation_revisions " +
            "WHERE wallet_root_id = :walletRootId AND valuation_id = :valuationId AND revision = :revision LIMIT 1",
    )
    suspend fun revision(
        walletRootId: String,
        valuationId: String,
        revision: Int,
    ): PaymentValuationRevisionEntity?

    @Query(
        "SELECT * FROM payment_valuation_revisions " +
            "WHERE wallet_root_id = :walletRootId AND valuation_id = :valuationId " +
            "ORDER BY revision DESC LIMIT " + PaymentValuationContract.MAX_REVISIONS_PER_VALUATION,
    )
    /**
     * Returns revisions newest first, capped at MAX_REVISIONS_PER_VALUATION.
     */
    suspend fun revisionsForValuation(
        walletRootId: String,
        valuationId: String,
    ): List<PaymentValuationRevisionEntity>

    @Query(
        "SELECT * FROM payment_valuation_revisions " +
            "WHERE wallet_root_id = :walletRootId AND valuation_id IN (:valuationIds) " +
            "ORDER BY valuation_id ASC, revision ASC LIMIT " +
            PaymentValuationContract.MAX_HISTORY_REVISION_ROWS,
    )
    /**
     * Returns revisions grouped by valuation and oldest first within each, capped at
     * MAX_HISTORY_REVISION_ROWS in total across all the ids.
     */
    suspend fun revisionsForValuations(
        walletRootId: String,
        valuationIds: List<String>,
    ): List<PaymentValuationRevisionEntity>

    @Query(
        "SELECT * FROM payment_acquisition_lots " +
            "WHERE wallet_root_id = :walletRootId AND lot_id = :lotId LIMIT 1",
    )
    /**
     * Returns null when this root has no lot with this id.
     */
    suspend fun lot(walletRootId: String, lotId: String): PaymentAcquisitionLotEntity?

    @Query(
        "SELECT * FROM payment_acquisition_lots " +
            "WHERE wallet_root_id = :walletRootId AND event_id = :eventId AND quote_currency = :quoteCurrency " +
            "LIMIT 1",
    )
    /**
     * Finds the lot created from one event in one currency.
     */
    suspend fun lotForEvent(
        walletRootId: String,
        eventId: String,
        quoteCurrency: String,
    ): PaymentAcquisitionLotEntity?

    @Query(
        "SELECT * FROM payment_acquisition_lots " +
            "WHERE wallet_root_id = :walletRootId AND quote_currency = :quoteCurrency " +
            "AND remaining_sompi > 0 ORDER BY acquired_at_millis ASC, lot_id ASC LIMIT :limit",
    )
    /**
     * Lists only lots that still have a remaining amount, oldest acquisition first, with lot_id
     * breaking ties between lots acquired at the same time.
     */
    suspend fun availableLotsFirstPage(
        walletRootId: String,
        quoteCurrency: String,
        limit: Int,
    ): List<PaymentAcquisitionLotEntity>

    @Query(
        "SELECT * FROM payment_acquisition_lots " +
            "WHERE wallet_root_id = :walletRootId AND quote_currency = :quoteCurrency " +
            "AND remaining_sompi > 0 " +
            "AND (acquired_at_millis > :afterAcquiredAtMillis OR " +
            "(acquired_at_millis = :afterAcquiredAtMillis AND lot_id > :afterLotId)) " +
            "ORDER BY acquired_at_millis ASC, lot_id ASC LIMIT :limit",
    )
    /**
     * Continues after the last lot returned, using its acquisition time and lot id as the cursor.
     */
    suspend fun availableLotsAfter(
        walletRootId: String,
        quoteCurrency: String,
        afterAcquiredAtMillis: Long,
        afterLotId: String,
        limit: Int,
    ): List<PaymentAcquisitionLotEntity>

    /**
     * Sets the remaining amount only if it still equals the value the caller read earlier.
     */
    @Query(
        "UPDATE payment_acquisition_lots SET remaining_sompi = :remainingAfterSompi " +
            "WHERE wallet_root_id = :walletRootId AND lot_id = :lotId AND remaining_sompi = :remainingBeforeSompi",
    )
    /**
     * Example: after reading 500 and allocating 200, pass before=500 and after=300. If the row
     * changed to 400 in the meantime, this returns 0 and nothing changes.
     */
    suspend fun compareAndSetLotRemaining(
        walletRootId: String,
        lotId: String,
        remainingBeforeSompi: Long,
        remainingAfterSompi: Long,
    ): Int

    @Query(
        "SELECT * FROM payment_lot_allocation_plans " +
            "WHERE wallet_root_id = :walletRootId AND plan_id = :planId LIMIT 1",
    )
    /**
     * Returns null when this root has no plan with this id.
     */
    suspend fun plan(walletRootId: String, planId: String): PaymentLotAllocationPlanEntity?

    @Query(
        "SELECT * FROM payment_lot_allocation_plans " +
            "WHERE wallet_root_id = :walletRootId AND disposal_event_id = :disposalEventId LIMIT 1",
    )
    /**
     * Matches on the disposal event alone, not on currency, and returns at most one plan.
     */
    suspend fun planForDisposal(
        walletRootId: String,
        disposalEventId: String,
    ): PaymentLotAllocationPlanEntity?

    @Query(
        "SELECT * FROM payment_lot_allocation_plans " +
            "WHERE wallet_root_id = :walletRootId AND disposal_event_id IN (:disposalEventIds) " +
            "AND quote_currency = :quoteCurrency AND output_scale = :outputScale " +
            "AND applied_at_millis <= :exportedAtMillis " +
            "ORDER BY application_sequence ASC, plan_id ASC LIMIT " +
            PaymentValuationContract.MAX_REPORT_DISPOSALS,
    )
    /**
     * Only plans applied at or before exportedAtMillis, in the given currency and output scale,
     * are returned, in the order they were applied, capped at MAX_REPORT_DISPOSALS.
     */
    suspend fun plansForDisposalsAsOf(
        walletRootId: String,
        disposalEventIds: List<String>,
        quoteCurrency: String,
        outputScale: Int,
        exportedAtMillis: Long,
    ): List<PaymentLotAllocationPlanEntity>

    @Query(
        "SELECT * FROM payment_lot_allocation_plans WHERE wallet_root_id = :walletRootId " +
            "ORDER BY application_sequence ASC, plan_id ASC LIMIT :limit",
    )
    /**
     * Returns the first page of a root's plans in application order.
     */
    suspend fun plansFirstPage(walletRootId: String, limit: Int): List<PaymentLotAllocationPlanEntity>

    @Query(
        "SELECT * FROM payment_lot_allocation_plans WHERE wallet_root_id = :walletRootId " +
            "AND (application_sequence > :afterApplicationSequence OR " +
            "(application_sequence = :afterApplicationSequence AND plan_id > :afterPlanId)) " +
            "ORDER BY application_sequence ASC, plan_id ASC LIMIT :limit",
    )
    /**
     * The cursor is the last returned plan's application sequence and plan id.
     */
    suspend fun plansAfter(
        walletRootId: String,
        afterApplicationSequence: Long,
        afterPlanId: String,
        limit: Int,
    ): List<PaymentLotAllocationPlanEntity>

    /**
     * COALESCE turns the empty case into 0, so a root with no plans can still return a non-null
     * Long.
     */
    @Query("SELECT COALESCE(MAX(application_sequence), 0) FROM payment_lot_allocation_plans WHERE wallet_root_id = :walletRootId")
    suspend fun maximumApplicationSequence(walletRootId: String): Long

    @Query(
        "SELECT * FROM payment_lot_allocations WHERE wallet_root_id = :walletRootId AND plan_id = :planId " +
            "ORDER BY allocation_index ASC LIMIT " + PaymentValuationContract.MAX_ALLOCATIONS_PER_PLAN,
    )
    /**
     * Returns a plan's allocations by index, capped at MAX_ALLOCATIONS_PER_PLAN.
     */
    suspend fun allocationsForPlan(
        walletRootId: String,
        planId: String,
    ): List<PaymentLotAllocationEntity>

    @Query(
        "SELECT * FROM payment_lot_allocations WHERE wallet_root_id = :walletRootId AND plan_id IN (:planIds) " +
            "ORDER BY plan_id ASC, allocation_index ASC LIMIT " +
            PaymentValuationContract.MAX_HISTORY_ALLOCATION_ROWS,
    )
    /**
     * Results are grouped by plan, then ordered by index, and capped at
     * MAX_HISTORY_ALLOCATION_ROWS in total.
     */
    suspend fun allocationsForPlans(
        walletRootId: String,
        planIds: List<String>,
    ): List<PaymentLotAllocationEntity>

    /**
     * Deletes rows from payment_valuations only and returns how many were deleted.
     */
    @Query("DELETE FROM payment_valuations WHERE wallet_root_id = :walletRootId")
    suspend fun deleteValuationsForRoot(walletRootId: String): Int

    /**
     * Deletes rows from payment_lot_allocation_plans only and returns how many were deleted.
     */
    @Query("DELETE FROM payment_lot_allocation_plans WHERE wallet_root_id = :walletRootId")
    suspend fun deletePlansForRoot(walletRootId: String): Int

    /**
     * Looks only at payment_valuations; rows for this root in the other tables do not count here.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM payment_valuations WHERE wallet_root_id = :walletRootId)")
    suspend fun rootHasRows(walletRootId: String): Boolean

    /**
     * Reads the whole table across all roots with no limit, in a fixed order, for integrity
     * checks. The other all-rows queries below work the same way.
     */
    @Query("SELECT * FROM payment_valuations ORDER BY wallet_root_id ASC, valuation_id ASC")
    suspend fun allValuationsForIntegrity(): List<PaymentValuationEntity>

    @Query("SELECT * FROM payment_valuation_revisions ORDER BY wallet_root_id ASC, valuation_id ASC, revision ASC")
    suspend fun allRevisionsForIntegrity(): List<PaymentValuationRevisionEntity>

    @Query("SELECT * FROM payment_acquisition_lots ORDER BY wallet_root_id ASC, lot_id ASC")
    suspend fun allLotsForIntegrity(): List<PaymentAcquisitionLotEntity>

    @Query("SELECT * FROM payment_lot_allocation_plans ORDER BY wallet_root_id ASC, application_sequence ASC, plan_id ASC")
    suspend fun allPlansForIntegrity(): List<PaymentLotAllocationPlanEntity>

    @Query("SELECT * FROM payment_lot_allocations ORDER BY wallet_root_id ASC, plan_id ASC, allocation_index ASC")
    suspend fun allAllocationsForIntegrity(): List<PaymentLotAllocationEntity>
}
