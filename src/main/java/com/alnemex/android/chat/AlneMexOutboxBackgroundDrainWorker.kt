/*
 * Runs a WorkManager job that first drains fast local finalization, then rebroadcasts retryable
 * outbox messages, and decides from the results whether to retry or finish. The companion object
 * schedules the job under one unique work name and keeps process-wide scheduler state under
 * delayedEnqueueLock. That state holds replace fences, each a per-process epoch plus a generation,
 * for immediate REPLACE submissions, and a fast-scan token with a terminal window for delayed
 * submissions. An immediate enqueue allocates a pending generation, which is committed when its
 * submission succeeds or its worker starts. A worker scans only if its fence matches the newest
 * known generation; delayed enqueues that arrive during its scan force a retry, and those after
 * the scan may chain one successor with APPEND_OR_REPLACE.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastLocalFinalizationRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Takes no dependencies beyond the WorkManager context and parameters; repositories are built per
 * run from the shared database.
 */
class AlneMexOutboxBackgroundDrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Steps run in a fixed order: promote the starting fence, check the wallet, claim the
     * fast-scan token, drain fast finalization, then broadcast the outbox. Every success returned
     * after the token is claimed comes from finishAfterFastScan, so delayed enqueues that arrived
     * during the scan can still turn it into a retry.
     */
    override suspend fun doWork(): Result {
        // A missing or blank reason becomes background, and the value only feeds logs and test
        // hooks.
        val reason = inputData.getString(keyReason).orEmpty().ifBlank { "background" }
        AlneMexOutboxBackgroundDrainWorkerTestHooks.beforeReplaceFenceRead?.invoke(reason)
        // Promotion happens first so this worker's generation counts as committed even if its
        // enqueue listener has not fired yet; a fence from another epoch or out of range becomes
        // generation 0.
        val replaceFence = normalizeAndPromoteStartedFence(requestedReplaceFence(inputData))
        val database = AlneMexDatabaseProvider.get(applicationContext)
        val diagnostics = DiagnosticLogRepository(database)
        if (!isBackgroundDrainEnabled()) {
            diagnostics.log("INFO", "outbox", "background_drain_disabled", details = "reason=$reason")
            Log.i(tag, "Background outbox drain disabled; reason=$reason")
            return Result.success()
        }
        val walletRepository = WalletRepository(applicationContext)
        val wallet = AlneMexOutboxBackgroundDrainWorkerTestHooks.loadStoredWallet?.invoke()
            ?: walletRepository.loadStoredWallet()
            ?: run {
                diagnostics.log("WARN", "outbox", "background_drain_skipped", details = "reason=$reason; wallet=missing")
                // A missing wallet ends with success, not retry, so no backoff cycle runs without
                // one.
                return Result.success()
            }
        AlneMexOutboxBackgroundDrainWorkerTestHooks.beforeFastFinalizationScan?.invoke(reason)
        // Ownership is granted only when this worker's fence equals the effective fence, the
        // higher of the committed generation and the highest pending generation.
        val scanGeneration = beginFastFinalizationScan(replaceFence)
        AlneMexOutboxBackgroundDrainWorkerTestHooks.afterFastFinalizationScanRegistration
            ?.invoke(reason, scanGeneration.ownsToken)
        if (!scanGeneration.ownsToken) {
            // A stale worker retries only when its fence is the committed one and a higher
            // generation is still pending; for example committed 3 and pending {4} give retry for
            // fence 3, but success for fence 2.
            return if (scanGeneration.retryIfStale) Result.retry() else Result.success()
        }
        val fastScanMoreWorkAvailable = try {
            FastLocalFinalizationRuntime.drainCurrentOwnerNow(applicationContext)
        } catch (error: Throwable) {
            // Cancellation is rethrown so WorkManager can stop the worker; other errors are only
            // logged.
            if (error is CancellationException) throw error
            Log.w(tag, "Fast local finalization background drain failed", error)
            // A failed scan counts as more work remaining, so the worker retries.
            true
        }
        AlneMexOutboxBackgroundDrainWorkerTestHooks.afterFastFinalizationScan?.invoke(reason, fastScanMoreWorkAvailable)
        val outboxRepository = OutboxRepository(database)
        val messageRepository = MessageRepository(database)
        val contactRepository = ContactRepository(database)
        val usernameLookupRepository = DirectChatIdentityOutboxRouteStore(SyncStateRepository(database))
        outboxRepository.cleanupRestoredTransportDebris()
        outboxRepository.resetInterruptedBroadcasts()
        // The same backgroundPolicy is used for the remaining count after the broadcast, so both
        // loads apply the same age and batch limits.
        val outbox = outboxRepository.loadRetryablePending(backgroundPolicy)
        if (outbox.isEmpty()) {
            diagnostics.log("INFO", "outbox", "background_drain_empty", details = "reason=$reason")
            // This retry skips finishAfterFastScan, so the terminal window cleared when the scan
            // began stays closed.
            if (fastScanMoreWorkAvailable) return Result.retry()
            return finishAfterFastScan(reason, scanGeneration)
        }
        diagnostics.log("INFO", "outbox", "background_drain_start", details = "reason=$reason; count=${outbox.size}; attempt=$runAttemptCount")
        // SupervisorJob keeps one failed hint send from cancelling the others.
        val regrouperScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        try {
            val receiptMarkerStore = PendingReadReceiptMarkerStore(applicationContext)
            // Markers are loaded for just this batch; only ids the summary reports as completed or
            // dropped are removed afterwards, so the others stay stored for a later drain.
            val readReceipts = receiptMarkerStore.loadFor(outbox)
            val routeResolutions = mutableListOf<Job>()
            // Transaction ids already hinted in this drain.
            val verificationJobs = linkedSetOf<String>()
            val broadcastUseCase = ChatOutboxBroadcastUseCase(
                context = applicationContext,
                outboxRepository = outboxRepository,
                messageRepository = messageRepository,
                sentReadReceiptRepository = SentReadReceiptRepository(SyncStateRepository(database)),
                timeoutMillis = backgroundBroadcastTimeoutMillis,
            )
            // The handler shares verificationJobs, routeResolutions and regrouperScope with this
            // method; the drain joins routeResolutions before reporting and cancels the scope in
            // finally.
            val eventHandler = DrainSummaryEventHandler(
                applicationContext, walletRepository, usernameLookupRepository, messageRepository,
                contactRepository, verificationJobs, routeResolutions, regrouperScope, diagnostics,
            )
            // The trailing lambda forwards each broadcast event to the handler.
            val summary = broadcastUseCase.broadcast(
                messages = outbox,
                wallet = wallet,
                readReceiptMarkers = readReceipts,
            ) { event -> eventHandler(event) }
            // Markers for completed and dropped receipts are removed even though hint sends
            // may still be running.
            receiptMarkerStore.remove(summary.completedReceiptMarkerIds + summary.droppedReceiptMarkerIds)
            // The result is reported only after every hint send has ended.
            routeResolutions.joinAll()
            diagnostics.log(
                "INFO",
                "outbox",
                "background_drain_finished",
                txId = summary.lastTxId,
                details = "reason=$reason; sent=${summary.sentCount}/${summary.requestedCount}; final=${summary.finalStatus}",
            )
            // Reloaded after the broadcast so the continue log and the retry decision see what is
            // still pending.
            val remaining = outboxRepository.loadRetryablePending(backgroundPolicy)
            if (remaining.isNotEmpty()) {
                diagnostics.log(
                    "INFO",
                    "outbox",
                    "background_drain_continue",
                    details = "reason=$reason; remaining=${remaining.size}; sent=${summary.sentCount}; attempt=$runAttemptCount",
                )
            }
            // Cases are checked in order. Requested 12, sent 9, attempt 1 retries on the
            // partial-send case; requested 12, sent 12, 3 remaining retries on the third;
            // requested 5, sent 0, attempt 4, items remaining falls through to
            // finishAfterFastScan.
            return when {
                fastScanMoreWorkAvailable -> Result.retry()
                // maxRetryCount bounds only partial sends; the next case has no attempt limit as
                // long as each run sends at least one message.
                summary.sentCount < summary.requestedCount && runAttemptCount < maxRetryCount -> {
                    Result.retry()
                }
                remaining.isNotEmpty() && summary.sentCount > 0 -> Result.retry()
                else -> finishAfterFastScan(reason, scanGeneration)
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Log.w(tag, "Background outbox drain failed; reason=$reason", error)
            val attempt = runAttemptCount
            diagnostics.log(
                "WARN",
                "outbox",
                "background_drain_failed",
                details = "reason=$reason; attempt=$attempt; error=${error.message.orEmpty().take(240)}",
            )
            // Attempts 0 to 3 retry; from attempt 4 the error is absorbed and the worker ends
            // through finishAfterFastScan, which may still retry if delayed enqueues arrived
            // during the scan.
            return if (attempt < maxRetryCount) Result.retry() else finishAfterFastScan(reason, scanGeneration)
        } finally {
            // After an exception routeResolutions was never joined, so cancelling the scope here
            // stops hint sends still running in it.
            regrouperScope.cancel()
        }
    }

    /**
     * Closes the fast-scan bookkeeping: retry when a delayed enqueue arrived during the scan, or
     * when a newer replace generation is pending behind this committed fence; success otherwise.
     */
    private suspend fun finishAfterFastScan(
        reason: String,
        delayedEnqueueGenerationAtFastScan: FastScanGeneration,
    ): Result {
        if (finishFastFinalizationScan(delayedEnqueueGenerationAtFastScan)) return Result.retry()
        AlneMexOutboxBackgroundDrainWorkerTestHooks.beforePostScanTerminalResult?.invoke(reason)
        return Result.success()
    }

    companion object {
        private const val tag = "AlneMexOutboxDrain"
        private const val uniqueWorkName = "alnemex-background-outbox-drain"
        private const val keyReason = "reason"
        private const val keyReplaceEpoch = "replace_epoch"
        private const val keyReplaceGeneration = "replace_generation"
        /**
         * Compared with runAttemptCount, which starts at 0, so partial sends and failures can
         * retry through attempt 3.
         */
        private const val maxRetryCount = 4
        private const val backgroundDrainInitialDelaySeconds = 6L
        private const val backgroundBroadcastTimeoutMillis = 90_000L
        /**
         * Guards every mutable scheduler field below; enqueue listeners also take it, on the
         * thread that completes the enqueue operation.
         */
        private val delayedEnqueueLock = Any()
        /**
         * Bumped by every delayed enqueue decision; a fast scan snapshots it at start and compares
         * at finish to learn whether delayed enqueues arrived meanwhile.
         */
        private var delayedEnqueueGeneration = 0L

        /**
         * Runs listener code on whichever thread completes the future, so callbacks stay short and
         * take the lock themselves.
         */
        private val directExecutor = Executor { command -> command.run() }
        /**
         * New for each process, so fences carried in work data from an earlier process never match
         * and are normalized to generation 0.
         */
        private var replaceEpoch = UUID.randomUUID().toString()
        private var nextReplaceGeneration = 0L
        /**
         * The committed generation is the highest known to be enqueued or started; the pending set
         * holds allocated generations whose submission has not settled, and lower ones are pruned
         * whenever the committed value rises.
         */
        private var committedReplaceGeneration = 0L
        private val pendingReplaceGenerations = linkedSetOf<Long>()
        private var nextFastScanToken = 0L
        private var activeFastScanToken = 0L
        /**
         * The window token and fence are set when an owning scan finishes with no delayed enqueue
         * during it; the reserved flag lets at most one delayed enqueue chain a successor in that
         * window.
         */
        private var terminalWindowToken: Long? = null
        private var terminalWindowFence: ReplaceFence? = null
        private var terminalSuccessorReserved = false

        /**
         * Limits handed to loadRetryablePending: ten minutes in milliseconds, and a batch of 12.
         */
        private val backgroundPolicy = PendingOutboxRetryPolicy(
            maxPendingAgeMillis = 10 * 60 * 1_000L,
            batchLimit = 12,
        )

        /**
         * A zero delay takes the REPLACE path with a fresh fence, and negative delays are clamped
         * to 0 so they take it too; any positive delay uses the delayed path, which submits with
         * KEEP or chains after a finishing worker.
         */
        fun enqueue(
            context: Context,
            reason: String,
            initialDelaySeconds: Long = backgroundDrainInitialDelaySeconds,
        ) {
            if (!isBackgroundDrainEnabled()) {
                WorkManager.getInstance(context.applicationContext).cancelUniqueWork(uniqueWorkName)
                Log.i(tag, "Background outbox drain enqueue suppressed; reason=${reason.take(80)}")
                return
            }
            val boundedDelaySeconds = initialDelaySeconds.coerceAtLeast(0L)
            if (boundedDelaySeconds == 0L) {
                // Allocation and submission share one lock hold, so no other scheduler step runs
                // between allocating the fence and submitting it.
                val (fence, operation) = synchronized(delayedEnqueueLock) {
                    val fence = allocatePendingReplaceFenceLocked()
                    val request = workRequest(
                        reason = reason,
                        initialDelaySeconds = boundedDelaySeconds,
                        fence = fence,
                    )
                    val operation = try {
                        submitUniqueWork(
                            context = context.applicationContext,
                            policy = ExistingWorkPolicy.REPLACE,
                            request = request,
                        )
                    } catch (error: Throwable) {
                        // A submission that throws leaves no pending generation behind, so it
                        // cannot hold the effective fence above the committed one.
                        pendingReplaceGenerations.remove(fence.generation)
                        throw error
                    }
                    fence to operation
                }
                // Success commits the generation and prunes lower pending ones, while failure only
                // drops it from pending; for example committed 2 and pending {3} become committed
                // 3 and pending empty on success.
                monitorEnqueue(
                    operation = operation,
                    onSuccess = { settleReplaceSubmission(fence, succeeded = true) },
                    onFailure = { error ->
                    settleReplaceSubmission(fence, succeeded = false)
                    Log.w(tag, "Background outbox replacement enqueue failed", error)
                })
                return
            }
            // Null means a successor is already reserved for the current terminal window, so this
            // request is dropped.
            val decision = delayedEnqueueDecision() ?: return
            AlneMexOutboxBackgroundDrainWorkerTestHooks.afterDelayedEnqueueDecision?.invoke(
                reason,
                decision.policy,
            )
            // The request is built outside the lock, so the decision is rechecked under the lock
            // before submission, because a scan may start or the committed fence may move in
            // between.
            val request = workRequest(reason, boundedDelaySeconds, decision.requestFence)
            val operation = synchronized(delayedEnqueueLock) {
                if (!delayedEnqueueDecisionIsCurrent(decision)) {
                    null
                } else {
                    try {
                        submitUniqueWork(
                            context = context.applicationContext,
                            policy = decision.policy,
                            request = request,
                        )
                    } catch (error: Throwable) {
                        // Releasing the reservation after a throw, or after an asynchronous
                        // failure below, lets a later delayed enqueue reserve the window again.
                        releaseTerminalReservation(decision)
                        throw error
                    }
                }
            }
            // False only when the decision went stale before submission; it says nothing of
            // whether WorkManager later completes the operation.
            val accepted = operation != null
            operation?.let { submittedOperation ->
                monitorEnqueue(submittedOperation) { error ->
                    releaseTerminalReservation(decision)
                    Log.w(tag, "Background outbox delayed enqueue failed", error)
                }
            }
            AlneMexOutboxBackgroundDrainWorkerTestHooks.afterDelayedEnqueueResolution?.invoke(
                reason,
                accepted,
            )
        }

        /**
         * The reason is cut to 80 characters, and the fence travels as input data so the started
         * worker can check its generation; retries back off linearly from 6 seconds.
         */
        private fun workRequest(
            reason: String,
            initialDelaySeconds: Long,
            fence: ReplaceFence,
        ): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<AlneMexOutboxBackgroundDrainWorker>()
                .setInputData(
                    workDataOf(
                        keyReason to reason.take(80),
                        keyReplaceEpoch to fence.epoch,
                        keyReplaceGeneration to fence.generation,
                    ),
                )
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 6, TimeUnit.SECONDS)
                .build()

        private fun requestedReplaceFence(data: Data): ReplaceFence? {
            val epoch = data.getString(keyReplaceEpoch) ?: return null
            // A missing generation reads as -1 and, like any negative value, yields null.
            val generation = data.getLong(keyReplaceGeneration, -1L)
            if (generation < 0L) return null
            return ReplaceFence(epoch = epoch, generation = generation)
        }

        /**
         * Called as a worker starts. With committed 2 and pending {3,4}, generation 3 makes
         * committed 3 and pending {4}, while generation 2 only leaves the set; generations above
         * nextReplaceGeneration were never allocated in this epoch and fall back to 0.
         */
        private fun normalizeAndPromoteStartedFence(requested: ReplaceFence?): ReplaceFence {
            synchronized(delayedEnqueueLock) {
                val normalized = requested
                    ?.takeIf { fence ->
                        fence.epoch == replaceEpoch &&
                            fence.generation in 0L..nextReplaceGeneration
                    }
                    ?: ReplaceFence(epoch = replaceEpoch, generation = 0L)
                pendingReplaceGenerations.remove(normalized.generation)
                if (normalized.generation > committedReplaceGeneration) {
                    committedReplaceGeneration = normalized.generation
                    pendingReplaceGenerations.removeAll { it < committedReplaceGeneration }
                }
                return normalized
            }
        }

        private fun allocatePendingReplaceFenceLocked(): ReplaceFence {
            nextReplaceGeneration += 1L
            pendingReplaceGenerations += nextReplaceGeneration
            return ReplaceFence(
                epoch = replaceEpoch,
                generation = nextReplaceGeneration,
            )
        }

        private fun committedReplaceFenceLocked(): ReplaceFence = ReplaceFence(
            epoch = replaceEpoch,
            generation = committedReplaceGeneration,
        )

        /**
         * The generation a worker must carry to own a scan; for example committed 3 and pending
         * {5} give 5.
         */
        private fun effectiveReplaceFenceLocked(): ReplaceFence = ReplaceFence(
            epoch = replaceEpoch,
            generation = maxOf(committedReplaceGeneration, pendingReplaceGenerations.maxOrNull() ?: 0L),
        )

        private fun settleReplaceSubmission(fence: ReplaceFence, succeeded: Boolean) {
            synchronized(delayedEnqueueLock) {
                // A fence from an epoch replaced by the test reset is ignored.
                if (fence.epoch != replaceEpoch) return
                pendingReplaceGenerations.remove(fence.generation)
                if (succeeded && fence.generation > committedReplaceGeneration) {
                    committedReplaceGeneration = fence.generation
                    pendingReplaceGenerations.removeAll { it < committedReplaceGeneration }
                }
            }
        }

        private fun monitorEnqueue(
            operation: Operation,
            onSuccess: () -> Unit = {},
            onFailure: (Throwable) -> Unit,
        ) {
            // The listener runs once the future is complete, so get does not block; an exception
            // it throws goes to onFailure instead of onSuccess.
            val future = operation.result
            future.addListener(
                {
                    val result = runCatching { future.get() }
                    if (result.isSuccess) onSuccess()
                    result.exceptionOrNull()?.let(onFailure)
                },
                directExecutor,
            )
        }

        private fun submitUniqueWork(
            context: Context,
            policy: ExistingWorkPolicy,
            request: OneTimeWorkRequest,
        ): Operation {
            // A non-null result from the test hook replaces the real WorkManager call.
            AlneMexOutboxBackgroundDrainWorkerTestHooks.enqueueUniqueWork
                ?.invoke(context, uniqueWorkName, policy, request)
                ?.let { return it }
            return WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                policy,
                request,
            )
        }

        /**
         * The owner path takes a new token, which turns any earlier scan's finish into a no-op,
         * and closes any open terminal window so a reservation made in it becomes stale.
         */
        private fun beginFastFinalizationScan(workerFence: ReplaceFence): FastScanGeneration = synchronized(delayedEnqueueLock) {
            val effectiveFence = effectiveReplaceFenceLocked()
            if (workerFence != effectiveFence) {
                return FastScanGeneration(
                    token = 0L,
                    generation = delayedEnqueueGeneration,
                    fence = workerFence,
                    ownsToken = false,
                    retryIfStale = workerFence == committedReplaceFenceLocked() &&
                        pendingReplaceGenerations.any { it > committedReplaceGeneration },
                )
            }
            nextFastScanToken += 1L
            activeFastScanToken = nextFastScanToken
            terminalWindowToken = null
            terminalWindowFence = null
            terminalSuccessorReserved = false
            FastScanGeneration(
                token = activeFastScanToken,
                generation = delayedEnqueueGeneration,
                fence = workerFence,
                ownsToken = true,
                retryIfStale = false,
            )
        }

        private fun finishFastFinalizationScan(scan: FastScanGeneration): Boolean = synchronized(delayedEnqueueLock) {
            // A later owning scan has replaced this token, so this one neither opens a window nor
            // retries.
            if (!scan.ownsToken || activeFastScanToken != scan.token) {
                return false
            }
            if (effectiveReplaceFenceLocked() != scan.fence) {
                return scan.fence == committedReplaceFenceLocked() &&
                    pendingReplaceGenerations.any { it > committedReplaceGeneration }
            }
            // No delayed enqueue since the scan began, so the window opens for this token and
            // fence and the worker succeeds; otherwise a delayed enqueue ran meanwhile, and under
            // KEEP it would have been absorbed by this running work, so the worker retries to
            // cover it.
            if (delayedEnqueueGeneration == scan.generation) {
                terminalWindowToken = scan.token
                terminalWindowFence = scan.fence
                terminalSuccessorReserved = false
                return false
            }
            terminalWindowToken = null
            terminalWindowFence = null
            terminalSuccessorReserved = false
            return true
        }

        private fun delayedEnqueueDecision(): DelayedEnqueueDecision? = synchronized(delayedEnqueueLock) {
            // Incremented before any early return, so a running scan always sees that a delayed
            // enqueue happened, even when this one is dropped.
            delayedEnqueueGeneration += 1L
            val committedFence = committedReplaceFenceLocked()
            // A window opened under a fence that is no longer committed is ignored.
            val windowToken = terminalWindowToken.takeIf {
                terminalWindowFence == committedFence
            }
            if (windowToken == null) {
                return DelayedEnqueueDecision(
                    policy = ExistingWorkPolicy.KEEP,
                    terminalReservationToken = null,
                    requestFence = committedFence,
                )
            }
            // One successor per window; further delayed enqueues in it are dropped until the
            // reservation is released.
            if (terminalSuccessorReserved) return null
            terminalSuccessorReserved = true
            // APPEND_OR_REPLACE chains the request after the finishing worker, where KEEP would
            // discard it while that work is still unfinished.
            DelayedEnqueueDecision(
                policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
                terminalReservationToken = windowToken,
                requestFence = committedFence,
            )
        }

        /**
         * Called only inside delayedEnqueueLock from enqueue. A KEEP decision stays current while
         * the committed fence is unchanged; a reserved one also needs its window still open and
         * still reserved.
         */
        private fun delayedEnqueueDecisionIsCurrent(decision: DelayedEnqueueDecision): Boolean {
            if (decision.requestFence != committedReplaceFenceLocked()) return false
            decision.terminalReservationToken?.let { reservationToken ->
                return terminalWindowToken == reservationToken &&
                    terminalWindowFence == decision.requestFence &&
                    terminalSuccessorReserved
            }
            return true
        }

        /**
         * Matching the token and fence keeps a stale decision from clearing the reservation of a
         * newer window.
         */
        private fun releaseTerminalReservation(decision: DelayedEnqueueDecision) {
            synchronized(delayedEnqueueLock) {
                if (decision.terminalReservationToken != null &&
                    terminalWindowToken == decision.terminalReservationToken &&
                    terminalWindowFence == decision.requestFence
                ) {
                    terminalSuccessorReserved = false
                }
            }
        }

        /**
         * Returns the committed generation, the effective generation and a copy of the pending
         * generations.
         */
        internal fun schedulerStateForTests(): Triple<Long, Long, Set<Long>> = synchronized(delayedEnqueueLock) {
            Triple(
                committedReplaceGeneration,
                effectiveReplaceFenceLocked().generation,
                pendingReplaceGenerations.toSet(),
            )
        }

        /**
         * Also draws a new epoch, so fences created before the reset no longer match.
         */
        internal fun resetSchedulerStateForTests() = synchronized(delayedEnqueueLock) {
            delayedEnqueueGeneration = 0L
            replaceEpoch = UUID.randomUUID().toString()
            nextReplaceGeneration = 0L
            committedReplaceGeneration = 0L
            pendingReplaceGenerations.clear()
            nextFastScanToken = 0L
            activeFastScanToken = 0L
            terminalWindowToken = null
            terminalWindowFence = null
            terminalSuccessorReserved = false
        }

        private fun isBackgroundDrainEnabled(): Boolean = true

        private data class DelayedEnqueueDecision(
            val policy: ExistingWorkPolicy,
            val terminalReservationToken: Long?,
            val requestFence: ReplaceFence,
        )

        /**
         * For non-owners the token is 0; generation is the delayedEnqueueGeneration snapshot taken
         * when the scan began.
         */
        private data class FastScanGeneration(
            val token: Long,
            val generation: Long,
            val fence: ReplaceFence,
            val ownsToken: Boolean,
            val retryIfStale: Boolean,
        )

        /**
         * Compared by value, epoch and generation together, in every fence check.
         */
        private data class ReplaceFence(
            val epoch: String,
            val generation: Long,
        )
    }
}
