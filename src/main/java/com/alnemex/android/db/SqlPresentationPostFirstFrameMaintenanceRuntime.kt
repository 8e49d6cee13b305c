/*
 * Runs presentation maintenance in repeated slices on an IO coroutine scope, starting only after
 * the first overview frame for a wallet has been signalled. Each schedule call bumps a generation,
 * prepares a first-frame ticket and stores the request as lastRequest. A loop stops once its
 * request is no longer the latest. The running flag allows one loop at a time, and the rerun flag
 * makes the finally block restart the newest request when a loop ends. Before each slice, a gate
 * built from foreground state, interaction idleness and thermal status decides whether to run or
 * back off.
 */
package com.alnemex.android.db

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal object SqlPresentationPostFirstFrameMaintenanceRuntime {
    private data class Request(
        val context: Context,
        val database: AlneMexDatabase,
        val walletAddress: String?,
        val generation: Long,
        val firstFrameTicket: SqlPresentationFirstOverviewFrameGate.Ticket,
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so later launches
     * still work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)
    private val rerunRequested = AtomicBoolean(false)
    /**
     * Wraps from Long.MAX_VALUE to 1, never back to 0.
     */
    private val requestGeneration = AtomicLong(0L)
    /**
     * Counts consecutive transient contention failures; schedule, requestReschedule and each
     * successful slice reset it.
     */
    private val transientFailureAttempts = AtomicLong(0L)
    private val firstOverviewFrameGate = SqlPresentationFirstOverviewFrameGate()

    @Volatile
    private var lastRequest: Request? = null

    @Volatile
    private var activeJob: Job? = null

    fun schedule(
        context: Context,
        database: AlneMexDatabase,
        walletAddress: String?,
    ) {
        transientFailureAttempts.set(0L)
        val generation = requestGeneration.updateAndGet { value ->
            if (value == Long.MAX_VALUE) 1L else value + 1L
        }
        val appContext = context.applicationContext
        val firstFrameTicket = firstOverviewFrameGate.prepare(
            walletAddress = walletAddress,
            generation = generation,
        )
        val request = Request(
            context = appContext,
            database = database,
            walletAddress = walletAddress,
            generation = generation,
            firstFrameTicket = firstFrameTicket,
        )
        lastRequest = request
        // Cancels the active loop and flags a rerun so its finally block starts lastRequest. The
        // compareAndSet in startIfIdle keeps this call and that restart from launching two loops.
        if (running.get()) {
            rerunRequested.set(true)
            activeJob?.cancel()
        }
        startIfIdle(request)
    }

    fun requestReschedule() {
        // Before the first schedule there is nothing to rerun.
        val previousRequest = lastRequest ?: return
        transientFailureAttempts.set(0L)
        rerunRequested.set(true)
        // Reuses the stored request with its generation and first-frame ticket, so the gate is not
        // prepared again.
        activeJob?.cancel()
        startIfIdle(previousRequest)
    }

    fun scheduleAfterCommittedRestore(
        context: Context,
        database: AlneMexDatabase,
        walletAddress: String?,
    ) {
        // Owners are compared after normalization, so differing address spellings of one owner
        // count as a match.
        val targetOwner = walletAddress.normalizedFirstOverviewFrameOwner()
        val previousRequest = lastRequest
        if (
            previousRequest != null &&
            previousRequest.walletAddress.normalizedFirstOverviewFrameOwner() == targetOwner
        ) {
            // Same owner as the last request: rerun it instead of preparing a new first-frame ticket.
            requestReschedule()
            return
        }
        schedule(
            context = context,
            database = database,
            walletAddress = walletAddress,
        )
    }

    fun captureFirstOverviewFrameTicket(walletAddress: String?): SqlPresentationFirstOverviewFrameGate.Ticket? {
        return firstOverviewFrameGate.capture(walletAddress)
    }

    fun onFirstOverviewFrameRendered(ticket: SqlPresentationFirstOverviewFrameGate.Ticket?) {
        if (ticket != null) firstOverviewFrameGate.signal(ticket)
    }

    internal fun isRunningForTest(): Boolean = running.get()

    private fun startIfIdle(request: Request) {
        // Stale requests never start, and only the caller that flips running from false to true
        // launches.
        if (!isCurrentRequest(request) || !running.compareAndSet(false, true)) return
        // Cleared before launching, so only requests made during this run trigger a restart.
        rerunRequested.set(false)
        val appContext = request.context.applicationContext
        activeJob = scope.launch {
            try {
                // Waits on the gate for this request's first-frame ticket before any slice runs.
                firstOverviewFrameGate.await(request.firstFrameTicket)
                if (!isCurrentRequest(request)) return@launch
                val maintenance = SqlPresentationPostFirstFrameMaintenance(appContext, request.database)
                var completedSlicesInGeneration = 0
                while (true) {
                    if (!isActive || !isCurrentRequest(request)) return@launch
                    val thermalStatus = currentThermalStatus(appContext)
                    val gate = PresentationMaintenanceGate(
                        appForeground = isAppForeground(),
                        interactionIdle = TimelineVisualPostimagePriorityRegistry.isInteractionIdle(),
                        thermalStatus = thermalStatus,
                    )
                    if (!mayRunPresentationMaintenance(gate)) {
                        // Thermal status 2 or higher backs off 30 s; otherwise 1.5 s.
                        delay(if (gate.thermalStatus >= 2) 30_000L else 1_500L)
                        continue
                    }
                    val suppressions = TimelineVisualPostimagePriorityRegistry.snapshot()
                    val report = maintenance.runSlice(
                        priorityOwnerIds = suppressions,
                        walletScope = request.walletAddress,
                    )
                    transientFailureAttempts.set(0L)
                    if (!isCurrentRequest(request)) return@launch
                    completedSlicesInGeneration += 1
                    val action = presentationMaintenanceGenerationAction(
                        completedSlices = completedSlicesInGeneration,
                        hasPendingWork = report.shouldContinue,
                    )
                    if (action == PresentationMaintenanceGenerationAction.Complete) return@launch
                    val retryAtMillis = report.visualRecovery.nextRetryAtMillis
                    // A retry time 90 s ahead gives 90_000, capped below to 60_000. A retry time
                    // already past gives 0, falling back to 750.
                    val retryDelay = retryAtMillis
                        ?.let { (it - System.currentTimeMillis()).coerceAtLeast(0L) }
                        ?: 0L
                    // Follow-up work continues after a short pause; a pending retry
                    // delays only a slice without follow-up, capped at one minute.
                    val delayMillis = when {
                        report.hasImmediateFollowUp -> 750L
                        retryDelay > 0L -> retryDelay.coerceAtMost(60_000L)
                        else -> 750L
                    }
                    // After a yield the slice count restarts and the pause is at least 5 s, so 750
                    // becomes 5_000.
                    if (action == PresentationMaintenanceGenerationAction.YieldAndContinue) {
                        completedSlicesInGeneration = 0
                        delay(delayMillis.coerceAtLeast(5_000L))
                    } else {
                        delay(delayMillis)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation propagates; the finally block still runs and may
                // restart the newest request.
                throw cancelled
            } catch (throwable: Throwable) {
                // Contention on a stale request is dropped silently. After five consecutive
                // failures the loop ends without logging or retrying.
                if (throwable.isTransientSqlPresentationContention() && isCurrentRequest(request)) {
                    // Transient lock contention: rerun after a pause, at most five times in a row.
                    val attempt = transientFailureAttempts.incrementAndGet()
                    if (attempt <= 5L) {
                        delay(2_000L)
                        // Setting rerun lets the finally block start lastRequest again after the
                        // pause.
                        if (isCurrentRequest(request)) rerunRequested.set(true)
                    }
                } else if (!throwable.isTransientSqlPresentationContention()) {
                    Log.w("SqlPresentationMaintenance", "Post-first-frame maintenance slice failed", throwable)
                }
            } finally {
                // Both are cleared before the rerun check, so the restart's compareAndSet on
                // running can succeed.
                activeJob = null
                running.set(false)
                if (rerunRequested.getAndSet(false)) {
                    lastRequest?.let(::startIfIdle)
                }
            }
        }
    }

    /**
     * Only the generation is compared, so a request rerun through requestReschedule stays current
     * until schedule stores a newer one.
     */
    private fun isCurrentRequest(request: Request): Boolean =
        lastRequest?.generation == request.generation
}
