/*
 * Runs scheduled payment jobs held per wallet root: it lists due jobs, claims a ready job under a
 * short lease, applies executor events, and prepares a batch of job states for backup export.
 * Every state change goes through reduceAndApply. That method encodes the stored state, validates
 * the event JSON and has the native adapter compute the next state. It then decodes the result and
 * hands both the expected and the next JSON to the store, which answers Applied, Idempotent or
 * Conflict. The executor methods report problems as result values. The backup export path throws
 * ProgrammableBackupLifecycleRestoreException or IllegalStateException instead.
 */
package com.alnemex.android.wallet.scheduled

import com.alnemex.android.wallet.ScheduledPaymentSchedulerNativeAdapter
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreException
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestoreFailure
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidation
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialValidationException
import org.json.JSONException
import org.json.JSONObject

class ScheduledPaymentExecutorCoordinator(
    private val store: RoomScheduledPaymentSchedulerStore,
    nativeAdapterOverride: ScheduledPaymentSchedulerNativeAdapter? = null,
    private val configuration: WalletV2FeatureConfiguration = DisabledConfiguration,
) {
    /**
     * Lazy, so no adapter is built until the first reduceAndApply, which only runs after the
     * feature flags pass; a supplied override replaces the default adapter.
     */
    private val nativeAdapter by lazy { nativeAdapterOverride ?: ScheduledPaymentSchedulerNativeAdapter() }
    /**
     * The flag check comes first, so a disabled coordinator answers Disabled even for a bad limit.
     * The limit must be 1 to 32, and an IllegalArgumentException from the store becomes Rejected
     * instead of escaping.
     */
    suspend fun dueReadyJobs(
        walletRootId: String,
        atMillis: Long,
        limit: Int = DefaultDueLimit,
    ): ScheduledPaymentExecutorDueResult {
        if (!isEnabled) return ScheduledPaymentExecutorDueResult.Disabled
        if (limit !in 1..MaximumDueLimit) return ScheduledPaymentExecutorDueResult.Rejected
        return try {
            ScheduledPaymentExecutorDueResult.Jobs(store.dueReadyStates(walletRootId, atMillis, limit))
        } catch (_: IllegalArgumentException) {
            ScheduledPaymentExecutorDueResult.Rejected
        }
    }

    /**
     * Runs in two passes: it first settles jobs that are still Prepared, then reads the batch
     * again and checks it. It throws instead of returning a result, and the list is only returned
     * if every state passes.
     */
    suspend fun programmableBackupExportStates(
        walletRootId: String,
        observedAtMillis: Long,
        retryAtMillis: Long,
        limit: Int = 512,
    ): List<ScheduledPaymentSchedulerState> {
        requireEnabled()
        try {
            ProgrammableBackupMaterialValidation.requireWalletRootId(walletRootId)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupLifecycleRestoreException(
                ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                error,
            )
        }
        // retryAtMillis may equal observedAtMillis but not fall before it: observed 1000 with
        // retry 999 is rejected, while 1000 and 1000 pass.
        if (
            observedAtMillis <= 0 ||
            retryAtMillis < observedAtMillis ||
            limit !in 1..512
        ) {
            rejectProgrammableBackupBatch()
        }
        val initialStates = store.programmableBackupStates(walletRootId, limit)
        // First pass: a Claimed job, or any other non-Prepared job that still holds a lease,
        // counts as running work. A Prepared job is settled through a SubmissionUnknown event.
        initialStates.forEach { state ->
            when (state.status) {
                ScheduledPaymentSchedulerStatus.Claimed -> activeWork()
                // Prepared jobs are moved to submission-unknown before they can be exported.
                ScheduledPaymentSchedulerStatus.Prepared -> {
                    // A Prepared job needs both a lease and an expected execute transaction id to
                    // build the event; without either it is treated as still running.
                    val lease = state.lease ?: activeWork()
                    val executeTransactionId = state.expectedExecuteTransactionId ?: activeWork()
                    // The event's observed time must not fall before the job's last update, or the
                    // recorded history would go backwards.
                    if (observedAtMillis < state.updatedAtMillis) activeWork()
                    val eventJson = ScheduledPaymentExecutorEventValidator.submissionUnknownJson(
                        lease.leaseId,
                        executeTransactionId,
                        observedAtMillis,
                        retryAtMillis,
                    )
                    when (
                        reduceAndApply(
                            state,
                            ScheduledPaymentSchedulerEventType.SubmissionUnknown,
                            eventJson,
                        )
                    ) {
                        is ScheduledPaymentExecutorTransitionResult.Applied,
                        is ScheduledPaymentExecutorTransitionResult.Idempotent,
                        -> Unit
                        // A Conflict is tolerated here because the second read below checks the
                        // job again: if it is still Prepared, it fails as active work.
                        ScheduledPaymentExecutorTransitionResult.Conflict -> Unit
                        // The job could not be moved forward, so its real state is unknown and the
                        // whole batch needs reconciliation.
                        ScheduledPaymentExecutorTransitionResult.Disabled,
                        ScheduledPaymentExecutorTransitionResult.NotFound,
                        ScheduledPaymentExecutorTransitionResult.Rejected,
                        -> reconciliationRequired()
                    }
                }
                else -> {
                    if (state.lease != null) activeWork()
                }
            }
        }
        // Reads the batch again because the first pass may have changed statuses. The ordered job
        // id lists must match exactly: initial [a, b] against reread [a, c] or [b, a] throws
        // RECONCILIATION_REQUIRED.
        val states = store.programmableBackupStates(walletRootId, limit)
        if (states.map { it.jobId } != initialStates.map { it.jobId }) reconciliationRequired()
        states.forEach { state ->
            try {
                state.validate()
            } catch (error: IllegalArgumentException) {
                throw ProgrammableBackupLifecycleRestoreException(
                    ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH,
                    error,
                )
            }
            // Every exported state must belong to the requested wallet root, have a positive
            // update time and use one of the two listed networks.
            if (
                state.walletRootId != walletRootId ||
                state.updatedAtMillis <= 0 ||
                state.network !in setOf("devnet", "testnet-10")
            ) {
                rejectProgrammableBackupBatch()
            }
            // After the first pass, no job may still be leased, Claimed or Prepared; any that is
            // means its transition did not take effect.
            if (
                state.lease != null ||
                state.status == ScheduledPaymentSchedulerStatus.Claimed ||
                state.status == ScheduledPaymentSchedulerStatus.Prepared
            ) {
                activeWork()
            }
        }
        return states
    }

    /**
     * Same guards and error mapping as dueReadyJobs, but the jobs come from store.dueStates.
     */
    suspend fun dueJobs(
        walletRootId: String,
        atMillis: Long,
        limit: Int = DefaultDueLimit,
    ): ScheduledPaymentExecutorDueResult {
        if (!isEnabled) return ScheduledPaymentExecutorDueResult.Disabled
        if (limit !in 1..MaximumDueLimit) return ScheduledPaymentExecutorDueResult.Rejected
        return try {
            ScheduledPaymentExecutorDueResult.Jobs(store.dueStates(walletRootId, atMillis, limit))
        } catch (_: IllegalArgumentException) {
            ScheduledPaymentExecutorDueResult.Rejected
        }
    }

    /**
     * The lease is checked before the identifiers and may last at most 15 minutes. With now 1_000,
     * an expiry of 901_000 (900_000 ms later) is accepted, 901_001 is Rejected, and an expiry
     * equal to now is Rejected.
     */
    suspend fun claimReadyJob(
        walletRootId: String,
        jobId: String,
        leaseId: String,
        nowMillis: Long,
        leaseExpiresAtMillis: Long,
    ): ScheduledPaymentExecutorTransitionResult {
        if (!isEnabled) return ScheduledPaymentExecutorTransitionResult.Disabled
        if (!ScheduledPaymentSchedulerState.isIdentifier(leaseId) ||
            nowMillis < 0 ||
            leaseExpiresAtMillis <= nowMillis ||
            leaseExpiresAtMillis - nowMillis > MaximumLeaseDurationMillis
        ) return ScheduledPaymentExecutorTransitionResult.Rejected
        if (!ScheduledPaymentSchedulerState.isIdentifier(walletRootId) ||
            !ScheduledPaymentSchedulerState.isIdentifier(jobId)
        ) return ScheduledPaymentExecutorTransitionResult.Rejected
        // A store IllegalArgumentException maps to Rejected and a missing row maps to NotFound.
        val expected = try {
            store.state(walletRootId, jobId)
        } catch (_: IllegalArgumentException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        } ?: return ScheduledPaymentExecutorTransitionResult.NotFound
        // Only a Ready job whose nextCheckAtMillis has arrived can be claimed; anything else is a
        // Conflict and never reaches the native reducer.
        if (expected.status != ScheduledPaymentSchedulerStatus.Ready ||
            expected.nextCheckAtMillis > nowMillis
        ) return ScheduledPaymentExecutorTransitionResult.Conflict
        // The claim event is built here rather than supplied by the caller; reduceAndApply still
        // validates it against the Claim type.
        val eventJson = JSONObject()
            .put("type", ScheduledPaymentSchedulerEventType.Claim.persistedValue)
            .put("leaseId", leaseId)
            .put("leaseExpiresAtMillis", leaseExpiresAtMillis)
            .put("nowMillis", nowMillis)
            .toString()
        return reduceAndApply(expected, ScheduledPaymentSchedulerEventType.Claim, eventJson)
    }

    /**
     * Caller-supplied JSON is validated before the store is read, so a malformed event is Rejected
     * without a lookup; reduceAndApply validates it again.
     */
    suspend fun applyEvent(
        walletRootId: String,
        jobId: String,
        eventType: ScheduledPaymentSchedulerEventType,
        eventJson: String,
    ): ScheduledPaymentExecutorTransitionResult {
        if (!isEnabled) return ScheduledPaymentExecutorTransitionResult.Disabled
        if (!ScheduledPaymentSchedulerState.isIdentifier(walletRootId) ||
            !ScheduledPaymentSchedulerState.isIdentifier(jobId)
        ) return ScheduledPaymentExecutorTransitionResult.Rejected
        if (!isValidEvent(eventJson, eventType)) return ScheduledPaymentExecutorTransitionResult.Rejected
        val expected = try {
            store.state(walletRootId, jobId)
        } catch (_: IllegalArgumentException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        } ?: return ScheduledPaymentExecutorTransitionResult.NotFound
        return reduceAndApply(expected, eventType, eventJson)
    }

    /**
     * Turns validator exceptions, including JSON parse errors, into a boolean; any other exception
     * type still propagates.
     */
    private fun isValidEvent(eventJson: String, eventType: ScheduledPaymentSchedulerEventType): Boolean {
        return try {
            ScheduledPaymentExecutorEventValidator.validate(eventJson, eventType)
            true
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: JSONException) {
            false
        }
    }

    /**
     * Encodes the expected state once and passes the same string to both the reducer and
     * store.apply, so the store compares against exactly what was reduced. Exceptions from
     * validation, reduction and decoding become Rejected.
     */
    private suspend fun reduceAndApply(
        expected: ScheduledPaymentSchedulerState,
        eventType: ScheduledPaymentSchedulerEventType,
        eventJson: String,
    ): ScheduledPaymentExecutorTransitionResult {
        val expectedStateJson = ScheduledPaymentSchedulerStateCodec.encode(expected)
        val nextStateJson = try {
            ScheduledPaymentExecutorEventValidator.validate(eventJson, eventType)
            nativeAdapter.reduce(expectedStateJson, eventJson, configuration)
        } catch (_: IllegalArgumentException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        } catch (_: IllegalStateException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        } catch (_: org.json.JSONException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        }
        val nextState = try {
            ScheduledPaymentSchedulerStateCodec.decode(nextStateJson)
        } catch (_: IllegalArgumentException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        } catch (_: org.json.JSONException) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        }
        // The reducer's output must stay on the same wallet root and job, so one job's write can
        // never replace another's.
        if (nextState.walletRootId != expected.walletRootId || nextState.jobId != expected.jobId) {
            return ScheduledPaymentExecutorTransitionResult.Rejected
        }
        // Applied and Idempotent carry the decoded next state; Conflict carries none.
        return when (store.apply(expectedStateJson, nextStateJson, eventType)) {
            ScheduledPaymentSchedulerWriteResult.Applied -> ScheduledPaymentExecutorTransitionResult.Applied(nextState)
            ScheduledPaymentSchedulerWriteResult.Idempotent -> ScheduledPaymentExecutorTransitionResult.Idempotent(nextState)
            ScheduledPaymentSchedulerWriteResult.Conflict -> ScheduledPaymentExecutorTransitionResult.Conflict
        }
    }

    /**
     * All three flags must be on; if any one is off, every public method returns Disabled or
     * throws.
     */
    private val isEnabled: Boolean
        get() = configuration.foundationEnabled &&
            configuration.toccataContractExecutionEnabled &&
            configuration.scheduledPaymentEnabled

    /**
     * check throws IllegalStateException, which the export path lets propagate to its caller.
     */
    private fun requireEnabled() {
        check(isEnabled) { "Scheduled payment execution is disabled" }
    }

    /**
     * Returning Nothing lets callers use these helpers in elvis expressions and when branches, as
     * the export path does with activeWork.
     */
    private fun restoreFailure(
        failure: ProgrammableBackupLifecycleRestoreFailure,
    ): Nothing {
        throw ProgrammableBackupLifecycleRestoreException(failure)
    }

    private fun rejectProgrammableBackupBatch(): Nothing =
        restoreFailure(ProgrammableBackupLifecycleRestoreFailure.INVALID_BATCH)

    private fun activeWork(): Nothing =
        restoreFailure(ProgrammableBackupLifecycleRestoreFailure.ACTIVE_WORK)

    private fun reconciliationRequired(): Nothing =
        restoreFailure(ProgrammableBackupLifecycleRestoreFailure.RECONCILIATION_REQUIRED)

    companion object {
        const val DefaultDueLimit = 16
        const val MaximumDueLimit = 32
        // 15 × 60 × 1000 = 900_000 ms, the longest lease claimReadyJob accepts.
        const val MaximumLeaseDurationMillis = 15L * 60L * 1_000L
        // Used when the constructor receives no configuration.
        private val DisabledConfiguration = WalletV2FeatureConfiguration(false, false)
    }
}
