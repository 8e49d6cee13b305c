/*
 * Stores scheduled-payment jobs and their audit trail in Room, and classifies and writes job rows
 * restored from a programmable backup. register inserts a job once and sorts a repeat into
 * idempotent or conflicting; apply advances a job only while the stored row still equals the
 * caller's expected snapshot, then appends an audit row and trims older ones. Restore runs in two
 * stages over the same per-row classification: preflight only reports decisions, while the restore
 * method classifies again inside its own transaction, throws on any blocking decision and inserts
 * only rows marked INSERT. Three time-based queries pick due work per wallet root for the
 * scheduler.
 */
package com.alnemex.android.wallet.scheduled

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDecision
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreDisposition
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreTarget
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreWriteResult

@Dao
abstract class ScheduledPaymentSchedulerDao {
    /**
     * Insert, lookup and audit share one transaction, so an audit row is written only when the job
     * row was newly created; resubmitting an identical job returns Idempotent and adds no second
     * audit row.
     */
    @Transaction
    open suspend fun register(
        job: ScheduledPaymentSchedulerJobEntity,
        audit: ScheduledPaymentSchedulerAuditEntity,
    ): ScheduledPaymentSchedulerWriteResult {
        // insertJob returns -1 when a row with the same key already exists.
        if (insertJob(job) != -1L) {
            insertAudit(audit)
            return ScheduledPaymentSchedulerWriteResult.Applied
        }
        // An ignored insert with no row under this key is reported as Conflict, never Idempotent.
        val existing = job(job.walletRootId, job.jobId) ?: return ScheduledPaymentSchedulerWriteResult.Conflict
        // Uses the entity's equals, so every stored field must match the submitted job, not just
        // its key.
        return if (existing == job) {
            ScheduledPaymentSchedulerWriteResult.Idempotent
        } else {
            ScheduledPaymentSchedulerWriteResult.Conflict
        }
    }

    /**
     * Compare-and-set transition: `expected` is the snapshot the caller read, `next` the state to
     * write, and the audit row is stored only when the write lands.
     */
    @Transaction
    open suspend fun apply(
        expected: ScheduledPaymentSchedulerJobEntity,
        next: ScheduledPaymentSchedulerJobEntity,
        audit: ScheduledPaymentSchedulerAuditEntity,
        maximumAuditRows: Int,
    ): ScheduledPaymentSchedulerWriteResult {
        val current = job(expected.walletRootId, expected.jobId)
            ?: return ScheduledPaymentSchedulerWriteResult.Conflict
        // Checked before the expected comparison so a replayed transition is harmless: with
        // expected at revision 3 and next at revision 4, a retry after success finds revision 4
        // stored, equal to next, and returns Idempotent instead of Conflict.
        if (current == next) return ScheduledPaymentSchedulerWriteResult.Idempotent
        if (current != expected) return ScheduledPaymentSchedulerWriteResult.Conflict
        // The SQL guard repeats the revision and status check; only mutable columns are written,
        // so contract and identity fields keep their stored values.
        val updated = compareAndSetMutableState(
            expected.walletRootId,
            expected.jobId,
            expected.revision,
            expected.status,
            next.status,
            next.revision,
            next.attemptCount,
            next.nextCheckAtMillis,
            next.lastObservedChainTime,
            next.leaseId,
            next.leaseExpiresAtMillis,
            next.expectedExecuteTransactionId,
            next.confirmedBlockHash,
            next.terminalTransactionId,
            next.updatedAtMillis,
        )
        // Any count other than 1 means the WHERE guard matched no row, and no audit row is
        // written.
        if (updated != 1) return ScheduledPaymentSchedulerWriteResult.Conflict
        insertAudit(audit)
        // Pruning runs after the insert, so the new row counts toward the limit: with a limit of
        // 50 and 50 rows already present, the insert makes 51 and the lowest sequence is deleted.
        pruneAudit(next.walletRootId, next.jobId, maximumAuditRows)
        return ScheduledPaymentSchedulerWriteResult.Applied
    }

    /**
     * Returns at most maximumRows jobs of one wallet root, ordered by contract transaction id,
     * output index, then job id, so repeated exports list rows in the same order.
     */
    @Transaction
    open suspend fun programmableBackupStates(
        walletRootId: String,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerJobEntity> = programmableBackupStateRows(
        walletRootId,
        maximumRows,
    )

    /**
     * Classifies each backup row without writing; an existing row with active work still throws
     * instead of returning a decision.
     */
    @Transaction
    open suspend fun preflightProgrammableBackupRestore(
        states: List<ScheduledPaymentSchedulerJobEntity>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> =
        programmableBackupRestoreDecisions(states)

    @Transaction
    open suspend fun restoreProgrammableBackupFreshOrIdempotent(
        states: List<ScheduledPaymentSchedulerJobEntity>,
    ): ProgrammableBackupLifecycleRestoreWriteResult {
        // Decisions are recomputed inside this transaction rather than taken from an earlier
        // preflight, so they reflect the rows present at write time.
        val decisions = programmableBackupRestoreDecisions(states)
        // All-or-nothing: any CONFLICT, STALE or RECONCILIATION_REQUIRED decision throws before a
        // single insert, leaving nothing written.
        requireInsertOrIdempotent(decisions)
        var inserted = 0
        // zip pairs rows by index; the decisions come from a map over the same list, so both have
        // equal length and order.
        states.zip(decisions).forEach { (entity, decision) ->
            if (decision.disposition == ProgrammableBackupLifecycleRestoreDisposition.INSERT) {
                // A row classified INSERT that is still ignored by the database throws CONFLICT,
                // and the exception rolls back the inserts made earlier in this transaction.
                if (insertJob(entity) == -1L) restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
                inserted++
            }
        }
        // Three rows with two IDEMPOTENT and one INSERT give Applied(1); an empty list or all
        // IDEMPOTENT gives Idempotent.
        return if (inserted == 0) {
            ProgrammableBackupLifecycleRestoreWriteResult.Idempotent
        } else {
            ProgrammableBackupLifecycleRestoreWriteResult.Applied(inserted)
        }
    }

    /**
     * Reads each row's local counterpart by wallet root and job id and maps it to one disposition;
     * rows are handled in list order and a throw stops the whole list.
     */
    private suspend fun programmableBackupRestoreDecisions(
        states: List<ScheduledPaymentSchedulerJobEntity>,
    ): List<ProgrammableBackupLifecycleRestoreDecision> = states.map { restored ->
        val current = job(restored.walletRootId, restored.jobId)
        val disposition = when {
            current != null -> {
                // Active work on any single existing job aborts the call, whatever the other rows
                // would have been.
                if (current.hasActiveProgrammableBackupWork()) {
                    restoreFailure(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)
                }
                when {
                    // Order matters: a changed immutable contract is a conflict before revisions
                    // are compared, and an exact match is idempotent whatever its revision.
                    !current.hasSameImmutableContract(restored) ->
                        ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
                    current == restored -> ProgrammableBackupLifecycleRestoreDisposition.IDEMPOTENT
                    // Local revision 5 against backup 3 is STALE; equal revision 5 with differing
                    // fields is CONFLICT; local 2 against backup 5 falls through to
                    // RECONCILIATION_REQUIRED.
                    current.revision > restored.revision ->
                        ProgrammableBackupLifecycleRestoreDisposition.STALE
                    current.revision == restored.revision ->
                        ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
                    else -> ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
                }
            }
            // With no local row, the restored job can still clash with another job bound to the
            // same contract outpoint or covenant id.
            hasProgrammableBackupBindingCollision(
                restored.walletRootId,
                restored.jobId,
                restored.contractTransactionId,
                restored.contractOutputIndex,
                restored.covenantId,
            ) -> ProgrammableBackupLifecycleRestoreDisposition.CONFLICT
            else -> ProgrammableBackupLifecycleRestoreDisposition.INSERT
        }
        // localRevision stays null when the job does not exist locally.
        ProgrammableBackupLifecycleRestoreDecision(
            target = ProgrammableBackupLifecycleRestoreTarget.SCHEDULED_PAYMENT,
            walletRootId = restored.walletRootId,
            instanceId = restored.jobId,
            backupRevision = restored.revision,
            localRevision = current?.revision,
            disposition = disposition,
        )
    }

    /**
     * Check order fixes which failure is reported when several are present: CONFLICT before
     * STALE_BACKUP before RECONCILIATION_REQUIRED.
     */
    private fun requireInsertOrIdempotent(
        decisions: List<ProgrammableBackupLifecycleRestoreDecision>,
    ) {
        if (decisions.any { it.disposition == ProgrammableBackupLifecycleRestoreDisposition.CONFLICT }) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.CONFLICT)
        }
        if (decisions.any { it.disposition == ProgrammableBackupLifecycleRestoreDisposition.STALE }) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.STALE_BACKUP)
        }
        if (decisions.any {
                it.disposition == ProgrammableBackupLifecycleRestoreDisposition.RECONCILIATION_REQUIRED
            }
        ) {
            restoreFailure(ProgrammableBackupLifecycleRestoreFailure.RECONCILIATION_REQUIRED)
        }
    }

    /**
     * Returning Nothing lets callers use it as an expression, as in the elvis-free branches above.
     */
    private fun restoreFailure(
        failure: ProgrammableBackupLifecycleRestoreFailure,
    ): Nothing = throw ProgrammableBackupLifecycleRestoreException(failure)

    /**
     * With IGNORE, a row that cannot be inserted yields row id -1 instead of an exception, which
     * register and restore rely on.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertJob(entity: ScheduledPaymentSchedulerJobEntity): Long

    /**
     * A conflicting audit row is dropped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract suspend fun insertAudit(entity: ScheduledPaymentSchedulerAuditEntity)

    @Query(
        """
        UPDATE scheduled_payment_jobs
        SET status = :newStatus,
            revision = :newRevision,
            attempt_count = :newAttemptCount,
            next_check_at = :newNextCheckAtMillis,
            last_observed_chain_time = :newLastObservedChainTime,
            lease_id = :newLeaseId,
            lease_expires_at = :newLeaseExpiresAtMillis,
            expected_execute_transaction_id = :newExpectedExecuteTransactionId,
            confirmed_block_hash = :newConfirmedBlockHash,
            terminal_transaction_id = :newTerminalTransactionId,
            updated_at = :newUpdatedAtMillis
        WHERE wallet_root_id = :walletRootId
            AND job_id = :jobId
            AND revision = :expectedRevision
            AND status = :expectedStatus
        """
    )
    /**
     * Returns the number of rows updated, 1 or 0, since wallet root and job id address one job and
     * the row must also hold the expected revision and status.
     */
    protected abstract suspend fun compareAndSetMutableState(
        walletRootId: String,
        jobId: String,
        expectedRevision: Long,
        expectedStatus: String,
        newStatus: String,
        newRevision: Long,
        newAttemptCount: Long,
        newNextCheckAtMillis: Long,
        newLastObservedChainTime: Long?,
        newLeaseId: String?,
        newLeaseExpiresAtMillis: Long?,
        newExpectedExecuteTransactionId: String?,
        newConfirmedBlockHash: String?,
        newTerminalTransactionId: String?,
        newUpdatedAtMillis: Long,
    ): Int

    @Query(
        """
        SELECT jobs.* FROM scheduled_payment_jobs jobs
        WHERE jobs.wallet_root_id = :walletRootId
        ORDER BY jobs.contract_transaction_id ASC, jobs.contract_output_index ASC, jobs.job_id ASC
        LIMIT :maximumRows
        """
    )
    protected abstract suspend fun programmableBackupStateRows(
        walletRootId: String,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerJobEntity>

    /**
     * The covenant id is compared with the script_hash column; EXISTS yields 0 or 1, read as a
     * Boolean.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM scheduled_payment_jobs
            WHERE (contract_transaction_id = :contractTransactionId
                    AND contract_output_index = :contractOutputIndex)
                OR script_hash = :covenantId
                AND NOT (wallet_root_id = :walletRootId AND job_id = :jobId)
        )
        """
    )
    protected abstract suspend fun hasProgrammableBackupBindingCollision(
        walletRootId: String,
        jobId: String,
        contractTransactionId: String,
        contractOutputIndex: Long,
        covenantId: String,
    ): Boolean

    /**
     * Selects jobs in the four active statuses whose next check time has passed; an AwaitingParent
     * job is held back while a parent watch with required confirmations has arrived but has no
     * stable arrival time, the case dueReadyJobs picks up instead. DISTINCT keeps one row per job
     * when several parent watches join, and a job qualifies if any joined watch row meets the
     * condition.
     */
    @Transaction
    @Query(
        """
        SELECT DISTINCT jobs.* FROM scheduled_payment_jobs jobs
        LEFT JOIN scheduled_payment_parent_watches parents
            ON parents.wallet_root_id = jobs.wallet_root_id AND parents.job_id = jobs.job_id
        WHERE jobs.wallet_root_id = :walletRootId
            AND jobs.status IN ('AwaitingParent', 'Ready', 'ExecuteAttached', 'ConfirmedWaiting')
            AND (
                (jobs.status = 'AwaitingParent' AND (
                    jobs.next_check_at <= :atMillis
                    AND (parents.required_confirmations IS NULL OR :atMillis < parents.arrival_time_millis
                        OR parents.stable_arrival_time_millis IS NOT NULL)
                ))
                OR (jobs.status != 'AwaitingParent' AND jobs.next_check_at <= :atMillis)
            )
        ORDER BY jobs.next_check_at ASC, jobs.updated_at ASC, jobs.job_id ASC
        LIMIT :maximumRows
        """
    )
    abstract suspend fun dueActiveJobs(
        walletRootId: String,
        atMillis: Long,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerJobEntity>

    /**
     * Ready jobs qualify once execute_after has passed and either no execute transaction is active
     * or its lease has expired. AwaitingParent jobs qualify when a parent watch has required
     * confirmations, has arrived and is not yet stable: arrival at 1000 and atMillis 1200 with no
     * stable time selects the job here.
     */
    @Transaction
    @Query(
        """
        SELECT DISTINCT jobs.* FROM scheduled_payment_jobs jobs
        LEFT JOIN scheduled_payment_parent_watches parents
            ON parents.wallet_root_id = jobs.wallet_root_id AND parents.job_id = jobs.job_id
        WHERE jobs.wallet_root_id = :walletRootId
            AND (
                (jobs.status = 'Ready'
                    AND jobs.execute_after <= :atMillis
                    AND (jobs.active_execute_transaction_id IS NULL OR jobs.lease_expires_at <= :atMillis))
                OR (jobs.status = 'AwaitingParent'
                    AND parents.required_confirmations IS NOT NULL
                    AND :atMillis >= parents.arrival_time_millis
                    AND parents.stable_arrival_time_millis IS NULL)
            )
        ORDER BY jobs.execute_after ASC, jobs.updated_at ASC, jobs.job_id ASC
        LIMIT :maximumRows
        """
    )
    abstract suspend fun dueReadyJobs(
        walletRootId: String,
        atMillis: Long,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerJobEntity>

    /**
     * Only jobs carrying a lease whose expiry is at or before atMillis are returned, oldest expiry
     * first.
     */
    @Transaction
    @Query(
        """
        SELECT DISTINCT jobs.* FROM scheduled_payment_jobs jobs
        LEFT JOIN scheduled_payment_parent_watches parents
            ON parents.wallet_root_id = jobs.wallet_root_id AND parents.job_id = jobs.job_id
        WHERE jobs.wallet_root_id = :walletRootId
            AND jobs.lease_expires_at IS NOT NULL
            AND jobs.lease_expires_at <= :atMillis
            AND (
                jobs.status IN ('AwaitingParent', 'ExecuteAttached', 'ConfirmedWaiting', 'OwnerTerminalCandidate')
                OR (
                    jobs.status = 'AwaitingParent'
                AND parents.required_confirmations IS NOT NULL
                AND parents.parent_status IS NOT 'Stable'
                )
            )
        ORDER BY jobs.lease_expires_at ASC, jobs.updated_at ASC, jobs.job_id ASC
        LIMIT :maximumRows
        """
    )
    abstract suspend fun expiredLeaseJobs(
        walletRootId: String,
        atMillis: Long,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerJobEntity>

    /**
     * Looks up one job by wallet root and job id, returning null when absent; register, apply and
     * restore base their decisions on this read.
     */
    @Query("SELECT * FROM scheduled_payment_jobs WHERE wallet_root_id = :walletRootId AND job_id = :jobId")
    abstract suspend fun job(walletRootId: String, jobId: String): ScheduledPaymentSchedulerJobEntity?

    @Query(
        """
        SELECT * FROM scheduled_payment_audit
        WHERE wallet_root_id = :walletRootId AND job_id = :jobId
        ORDER BY sequence ASC
        LIMIT :maximumRows
        """
    )
    /**
     * Returns audit rows oldest first; since pruning keeps the highest sequences, these are the
     * oldest of the retained rows.
     */
    abstract suspend fun auditRecords(
        walletRootId: String,
        jobId: String,
        maximumRows: Int,
    ): List<ScheduledPaymentSchedulerAuditEntity>

    /**
     * Keeps the maximumRows highest sequence numbers of one job and deletes the rest; a limit of 0
     * leaves the subquery empty and deletes every audit row of that job.
     */
    @Query(
        """
        DELETE FROM scheduled_payment_audit
        WHERE wallet_root_id = :walletRootId AND job_id = :jobId AND sequence NOT IN (
            SELECT sequence FROM scheduled_payment_audit
            WHERE wallet_root_id = :walletRootId AND job_id = :jobId
            ORDER BY sequence DESC
            LIMIT :maximumRows
        )
        """
    )
    protected abstract suspend fun pruneAudit(
        walletRootId: String,
        jobId: String,
        maximumRows: Int,
    )

    /**
     * Deletes audit rows for the whole wallet root; job rows are not touched.
     */
    @Query("DELETE FROM scheduled_payment_audit WHERE wallet_root_id = :walletRootId")
    abstract suspend fun clear(walletRootId: String)

    /**
     * Answers with EXISTS, so it stops at the first job row of the root instead of counting them.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM scheduled_payment_jobs WHERE wallet_root_id = :walletRootId)")
    abstract suspend fun hasJobsForRoot(walletRootId: String): Boolean
}
