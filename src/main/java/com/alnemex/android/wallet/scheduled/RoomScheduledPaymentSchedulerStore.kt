/*
 * Stores scheduled-payment scheduler jobs through a Room DAO, keyed by wallet root and job id, and
 * writes audit rows alongside registrations and transitions. Registration accepts only a freshly
 * armed state. Apply acts as a compare-and-set from an expected state to a next state, and treats
 * a repeated unchanged state as idempotent when the stored row already equals it. Reads check
 * identifiers and limits before mapping entities back to states. A separate backup path exports up
 * to 512 jobs per root and restores a checked, jobId-sorted batch, either fresh-or-idempotent or
 * by clearing the root and rewriting it in one transaction.
 */
package com.alnemex.android.wallet.scheduled

import androidx.room.withTransaction
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidation
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidationException

class RoomScheduledPaymentSchedulerStore(
    private val database: ScheduledPaymentSchedulerDatabase,
) {
    companion object {
        /**
         * Passed to the DAO with every applied transition, and also the largest limit that
         * auditRecords accepts.
         */
        const val MaximumAuditRowsPerJob = 32
        /**
         * Upper bound on the limit for both due-job queries.
         */
        const val MaximumQueryRows = 128
    }

    /**
     * The decoded state must be brand new: revision 1, zero attempts, Armed, no lease, and no
     * expected, confirmed or terminal transaction data. Any mismatch throws
     * IllegalArgumentException from require before the database is touched. The audit row has a
     * null fromStatus because there is no prior status, and it takes its time from
     * updatedAtMillis.
     */
    suspend fun register(json: String): ScheduledPaymentSchedulerWriteResult {
        val state = ScheduledPaymentSchedulerStateCodec.decode(json)
        require(state.revision == 1L)
        require(state.attemptCount == 0L)
        require(state.status == ScheduledPaymentSchedulerStatus.Armed)
        require(state.lease == null)
        require(state.expectedExecuteTransactionId == null)
        require(state.confirmedBlockHash == null)
        require(state.terminalTransactionId == null)
        return database.schedulerDao().register(
            job = state.toEntity(),
            audit = ScheduledPaymentSchedulerAuditEntity(
                walletRootId = state.walletRootId,
                jobId = state.jobId,
                revision = state.revision,
                fromStatus = null,
                toStatus = state.status.persistedValue,
                eventType = ScheduledPaymentSchedulerEventType.Register.persistedValue,
                occurredAtMillis = state.updatedAtMillis,
            ),
        )
    }

    suspend fun apply(
        expectedJson: String,
        nextJson: String,
        eventType: ScheduledPaymentSchedulerEventType,
    ): ScheduledPaymentSchedulerWriteResult {
        val expected = ScheduledPaymentSchedulerStateCodec.decode(expectedJson)
        val next = ScheduledPaymentSchedulerStateCodec.decode(nextJson)
        // With no change requested, the result depends only on the stored row. It is Idempotent
        // when that row already equals next, and Conflict otherwise, including when no row exists
        // because state returns null.
        if (expected == next) {
            return if (state(next.walletRootId, next.jobId) == next) {
                ScheduledPaymentSchedulerWriteResult.Idempotent
            } else {
                ScheduledPaymentSchedulerWriteResult.Conflict
            }
        }
        // The expected-to-next transition must be valid for this event type. The DAO then receives
        // both entities and an audit row holding the next revision and both statuses.
        require(expected.validatesTransition(next, eventType))
        return database.schedulerDao().apply(
            expected = expected.toEntity(),
            next = next.toEntity(),
            audit = ScheduledPaymentSchedulerAuditEntity(
                walletRootId = next.walletRootId,
                jobId = next.jobId,
                revision = next.revision,
                fromStatus = expected.status.persistedValue,
                toStatus = next.status.persistedValue,
                eventType = eventType.persistedValue,
                occurredAtMillis = next.updatedAtMillis,
            ),
            maximumAuditRows = MaximumAuditRowsPerJob,
        )
    }

    /**
     * Returns null when no row exists for the pair.
     */
    suspend fun state(walletRootId: String, jobId: String): ScheduledPaymentSchedulerState? {
        validateIdentifier(walletRootId)
        validateIdentifier(jobId)
        return database.schedulerDao().job(walletRootId, jobId)?.toState()
    }

    suspend fun hasJobs(walletRootId: String): Boolean {
        validateIdentifier(walletRootId)
        return database.schedulerDao().hasJobsForRoot(walletRootId)
    }

    suspend fun programmableBackupStates(
        walletRootId: String,
        limit: Int = 512,
    ): List<ScheduledPaymentSchedulerState> {
        requireCanonicalWalletRootId(walletRootId)
        // Failures on this export path are raised as restore exceptions, not through require.
        if (limit !in 1..512) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
        // One extra row reveals whether the wallet holds more jobs than the limit.
        val states = database.schedulerDao().programmableBackupStates(
            walletRootId,
            limit + 1,
        )
        // One row past the limit signals an oversize result. For example, with a limit of 512 the
        // query asks for 513, and 513 returned rows fail as INVALID_BATCH instead of being
        // truncated silently.
        if (states.size > limit) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
        // A stored row that cannot convert back to a state is reported as INVALID_BATCH, with the
        // original error kept as the cause.
        return try {
            states.map { it.toState() }
        } catch (error: IllegalArgumentException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                error,
            )
        }
    }

    /**
     * Runs the same batch checks as restore, then passes the jobId-sorted entities to the DAO,
     * which returns one decision list for them.
     */
    suspend fun preflightProgrammableBackupRestore(
        states: List<ScheduledPaymentSchedulerState>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> {
        val candidateStates = validateProgrammableBackupRestoreBatch(states)
        return database.schedulerDao().preflightProgrammableBackupRestore(
            candidateStates.map { it.toEntity() },
        )
    }

    suspend fun restoreProgrammableBackupFreshOrIdempotent(
        states: List<ScheduledPaymentSchedulerState>,
    ): ProgrammableBackupLifecycleRestoreWriteResult {
        val candidateStates = validateProgrammableBackupRestoreBatch(states)
        return database.schedulerDao().restoreProgrammableBackupFreshOrIdempotent(
            candidateStates.map { it.toEntity() },
        )
    }

    suspend fun dueStates(
        walletRootId: String,
        atMillis: Long,
        limit: Int,
    ): List<ScheduledPaymentSchedulerState> {
        validateIdentifier(walletRootId)
        require(atMillis >= 0)
        require(limit in 1..MaximumQueryRows)
        val dao = database.schedulerDao()
        // Each query may return up to limit rows, so the merged list can hold twice that many
        // before sorting by next check time, executeAfter and jobId, then trimming. For example,
        // with a limit of 3, three due jobs plus two expired-lease jobs give five rows, and only
        // the first three in that order are returned.
        return (
            dao.dueActiveJobs(walletRootId, atMillis, limit) +
                dao.expiredLeaseJobs(walletRootId, atMillis, limit)
            )
            .map { it.toState() }
            .sortedWith(
                compareBy<ScheduledPaymentSchedulerState> { it.nextCheckAtMillis }
                    .thenBy { it.executeAfter }
                    .thenBy { it.jobId },
            )
            .take(limit)
    }

    suspend fun dueReadyStates(
        walletRootId: String,
        atMillis: Long,
        limit: Int,
    ): List<ScheduledPaymentSchedulerState> {
        validateIdentifier(walletRootId)
        require(atMillis >= 0)
        require(limit in 1..MaximumQueryRows)
        return database.schedulerDao()
            .dueReadyJobs(walletRootId, atMillis, limit)
            .map { it.toState() }
    }

    suspend fun auditRecords(
        walletRootId: String,
        jobId: String,
        limit: Int = MaximumAuditRowsPerJob,
    ): List<ScheduledPaymentSchedulerAuditRecord> {
        validateIdentifier(walletRootId)
        validateIdentifier(jobId)
        require(limit in 1..MaximumAuditRowsPerJob)
        // Every audit row must have a positive revision and a non-negative time. Its status and
        // event strings are decoded through fromPersisted.
        return database.schedulerDao().auditRecords(walletRootId, jobId, limit)
            .map { row ->
                require(row.revision > 0L)
                require(row.occurredAtMillis >= 0L)
                ScheduledPaymentSchedulerAuditRecord(
                    walletRootId = row.walletRootId,
                    jobId = row.jobId,
                    revision = row.revision,
                    fromStatus = row.fromStatus?.let {
                        ScheduledPaymentSchedulerStatus.fromPersisted(it)
                    },
                    toStatus = ScheduledPaymentSchedulerStatus.fromPersisted(row.toStatus),
                    eventType = ScheduledPaymentSchedulerEventType.fromPersisted(
                        row.eventType,
                    ),
                    occurredAtMillis = row.occurredAtMillis,
                )
            }
    }

    /**
     * Removes every job row the DAO holds for this root.
     */
    suspend fun clear(walletRootId: String) {
        validateIdentifier(walletRootId)
        database.schedulerDao().clear(walletRootId)
    }

    internal suspend fun replaceProgrammableBackupPostimage(
        walletRootId: String,
        states: List<ScheduledPaymentSchedulerState>,
    ) {
        requireCanonicalWalletRootId(walletRootId)
        // An empty list means the root is cleared and nothing is rewritten. A non-empty batch must
        // pass validation, and its shared root must be the one given here, because validation only
        // checks that states agree with each other.
        val orderedStates = if (states.isEmpty()) {
            emptyList()
        } else {
            val validated = validateProgrammableBackupRestoreBatch(states)
            if (validated.any { it.walletRootId != walletRootId }) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
            validated
        }
        // Clearing and rewriting run in one Room transaction, so a failure during the rewrite
        // leaves the previous jobs in place.
        database.withTransaction {
            database.schedulerDao().clear(walletRootId)
            if (orderedStates.isNotEmpty()) {
                database.schedulerDao()
                    .restoreProgrammableBackupFreshOrIdempotent(
                        orderedStates.map { it.toEntity() },
                    )
            }
        }
        // Read the stored jobs back and require them to match what was written.
        check(programmableBackupStates(walletRootId) == orderedStates) {
            // The lazy message block throws a CONFLICT restore exception itself, so a mismatch
            // after writing surfaces as a restore failure rather than IllegalStateException.
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
    }

    private fun validateProgrammableBackupRestoreBatch(
        states: List<ScheduledPaymentSchedulerState>,
    ): List<ScheduledPaymentSchedulerState> {
        // A batch must hold between 1 and 512 states, which matches the export limit.
        if (
            states.isEmpty() ||
            states.size > 512
        ) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
        }
        // The first state fixes the wallet root that every other state in the batch must share.
        val walletRootId = states.first().walletRootId
        requireCanonicalWalletRootId(walletRootId)
        val jobIDs = mutableSetOf<String>()
        val outpoints = mutableSetOf<ProgrammableBackupOutpointKey>()
        val covenantIDs = mutableSetOf<String>()
        for (state in states) {
            try {
                state.validate()
            } catch (error: IllegalArgumentException) {
                throw ProgrammableBackupLifecycleRestoreException(
                    ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                    error,
                )
            }
            // Each state must pass its own validate, carry the batch root, have a positive update
            // time, and use one of the two accepted network names.
            if (
                state.walletRootId != walletRootId ||
                state.updatedAtMillis <= 0L ||
                state.network !in setOf("devnet", "testnet-10")
            ) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
            // Jobs that are leased, Claimed or Prepared count as work in progress and are refused
            // as ACTIVE_WORK, not INVALID_BATCH.
            if (
                state.lease != null ||
                state.status == ScheduledPaymentSchedulerStatus.Claimed ||
                state.status == ScheduledPaymentSchedulerStatus.Prepared
            ) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)
            }
            // Set.add returns false on a repeat, so two states sharing a jobId, a contract
            // outpoint (the same transaction id and index) or a covenantId reject the whole batch.
            if (
                !jobIDs.add(state.jobId) ||
                !outpoints.add(
                    ProgrammableBackupOutpointKey(
                        state.contractOutpoint.transactionId,
                        state.contractOutpoint.index,
                    ),
                ) ||
                !covenantIDs.add(state.covenantId)
            ) {
                restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)
            }
        }
        // Sorting by jobId gives the DAO a fixed order, and it is the list that
        // replaceProgrammableBackupPostimage compares with the read-back.
        return states.sortedBy { it.jobId }
    }

    /**
     * Turns the material validation error into INVALID_BATCH so callers see a single restore
     * exception type.
     */
    private fun requireCanonicalWalletRootId(walletRootId: String) {
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                error,
            )
        }
    }

    /**
     * Returning Nothing lets callers use it inside if blocks, knowing that control never continues
     * past the call.
     */
    private fun restoreFailure(
        failure: ProgrammableBackupLifecycleRestoreFailure,
    ): Nothing = throw ProgrammableBackupLifecycleRestoreException(failure)

    /**
     * Data-class equality lets the transaction id and index pair act as one set key for duplicate
     * detection.
     */
    private data class ProgrammableBackupOutpointKey(
        val transactionId: String,
        val index: Long,
    )

    /**
     * Unlike the backup path, a bad identifier here fails with IllegalArgumentException.
     */
    private fun validateIdentifier(value: String) {
        require(ScheduledPaymentSchedulerState.isIdentifier(value))
    }
}
