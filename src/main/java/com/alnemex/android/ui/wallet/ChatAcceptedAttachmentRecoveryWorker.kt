/*
 * Runs and schedules background recovery of accepted chat attachments, each keyed by a lowercase
 * UUID-shaped job id. Callers queue unique WorkManager requests through the companion, as a
 * delayed fallback, a separate reconciliation request or an owner-activation scan. When a request
 * runs, the worker checks the id, does bounded store cleanup, runs the persisted recovery and maps
 * its result to a WorkManager result. Scans run on a process-wide IO scope, and two atomic flags
 * merge overlapping scan requests into one loop. ownerActivationRecoveryJobIds chooses which ids a
 * scan queues: every active match, then a capped number of terminal matches.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex

internal class ChatAcceptedAttachmentRecoveryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * The id is trimmed and lowercased before the pattern check, so padded or uppercase input
     * still passes. A missing or malformed id fails the work outright.
     */
    override suspend fun doWork(): Result {
        val claimedJobId = inputData.getString(inputJobId)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?: return Result.failure()
        if (!claimedJobId.isOpaqueJobId()) return Result.failure()
        // Cleanup errors are swallowed, so a failed cleanup never blocks this job's recovery.
        runCatching { ChatAcceptedAttachmentRecoveryStore(applicationContext).cleanupBounded() }
        return when (val result = runPersistedChatAcceptedAttachmentRecovery(applicationContext, claimedJobId, null)) {
            ChatAcceptedAttachmentRecoveryRunResult.Completed,
            ChatAcceptedAttachmentRecoveryRunResult.Cancelled,
            ChatAcceptedAttachmentRecoveryRunResult.Missing -> Result.success()
            is ChatAcceptedAttachmentRecoveryRunResult.Retryable,
            ChatAcceptedAttachmentRecoveryRunResult.LockBusy -> Result.retry()
            // runAttemptCount starts at 0, so WrongOwner retries on the first two runs. The third
            // run, with a count of 2, returns success and stops the work without marking it
            // failed.
            ChatAcceptedAttachmentRecoveryRunResult.WrongOwner ->
                if (runAttemptCount < maximumWrongOwnerRetries) Result.retry() else Result.success()
            is ChatAcceptedAttachmentRecoveryRunResult.Failed -> Result.failure()
        }
    }

    companion object {
        private const val inputJobId = "job_id"
        private const val uniqueWorkPrefix = "alnemex_accepted_attachment_"
        private const val attemptReconciliationWorkPrefix = "alnemex_accepted_attachment_reconcile_"
        private const val maximumWrongOwnerRetries = 2
        private const val startupRecoveryDelaySeconds = 0L
        private const val immediateFallbackDelaySeconds = 15L
        /**
         * The SupervisorJob keeps one failed scan from cancelling the scope. The scope lives for
         * the whole process and is never cancelled here.
         */
        private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * This flag, with the next one, ensures only one scan loop runs at a time. Every call sets
         * the requested flag, and only the caller that wins the running flag starts the loop.
         */
        private val ownerRecoveryScanRunning = AtomicBoolean(false)
        private val ownerRecoveryScanRequested = AtomicBoolean(false)
        private val opaqueJobIdPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
        )

        /**
         * With KEEP, any unique work already queued or running for this id is left as is and this
         * request is dropped. The id itself is validated inside enqueue.
         */
        fun enqueueFallback(context: Context, jobId: String) {
            context.applicationContext.enqueue(
                jobId = jobId,
                initialDelaySeconds = immediateFallbackDelaySeconds,
                existingWorkPolicy = ExistingWorkPolicy.KEEP
            )
        }

        /**
         * This uses its own unique name, so it neither replaces nor is replaced by the main work
         * for the same id, and cancel() does not stop it. REPLACE restarts the 15-second delay on
         * each call.
         */
        fun enqueueAttemptReconciliation(context: Context, jobId: String) {
            if (!jobId.isOpaqueJobId()) return
            val request = recoveryRequest(
                jobId = jobId,
                initialDelaySeconds = immediateFallbackDelaySeconds
            )
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                attemptReconciliationWorkPrefix + jobId,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        fun installAsyncStartupRecovery(context: Context) {
            installAsyncOwnerActivationRecovery(context)
        }

        /**
         * The requested flag is set before the compare-and-set. A call made while a pass is
         * running therefore still triggers one more pass, even though the call itself returns at
         * once.
         */
        fun installAsyncOwnerActivationRecovery(context: Context) {
            val appContext = context.applicationContext
            ownerRecoveryScanRequested.set(true)
            if (!ownerRecoveryScanRunning.compareAndSet(false, true)) return
            processScope.launch {
                try {
                    // Scan again while further requests arrived during the previous pass.
                    do {
                        // Cleared before scanning, so any request that arrives during this pass
                        // forces another iteration.
                        ownerRecoveryScanRequested.set(false)
                        val store = runCatching {
                            ChatAcceptedAttachmentRecoveryStore(appContext)
                        }.getOrNull() ?: continue
                        runCatching { store.cleanupBounded() }
                        val candidates = runCatching { store.startupRecoveryCandidates() }.getOrNull() ?: continue
                        // Matched ids are queued with no delay and REPLACE, which overrides any
                        // pending fallback for the same id.
                        ownerActivationRecoveryJobIds(
                            candidates = candidates,
                            ownerMatched = currentOwnerMatches(
                                context = appContext,
                                manifests = candidates.active + candidates.terminal
                            )
                        ).forEach { jobId ->
                            appContext.enqueue(
                                jobId = jobId,
                                initialDelaySeconds = startupRecoveryDelaySeconds,
                                existingWorkPolicy = ExistingWorkPolicy.REPLACE
                            )
                        }
                    } while (ownerRecoveryScanRequested.get())
                } finally {
                    // A request can set the flag after the loop's last check but before this
                    // reset, then lose the compare-and-set and return. Checking the flag again
                    // here starts a new scan for that request.
                    ownerRecoveryScanRunning.set(false)
                    if (ownerRecoveryScanRequested.get()) {
                        installAsyncOwnerActivationRecovery(appContext)
                    }
                }
            }
        }

        fun cancel(context: Context, jobId: String) {
            if (!jobId.isOpaqueJobId()) return
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(uniqueWorkName(jobId))
        }

        private fun Context.enqueue(
            jobId: String,
            initialDelaySeconds: Long,
            existingWorkPolicy: ExistingWorkPolicy
        ) {
            if (!jobId.isOpaqueJobId()) return
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                uniqueWorkName(jobId),
                existingWorkPolicy,
                recoveryRequest(
                    jobId = jobId,
                    initialDelaySeconds = initialDelaySeconds
                )
            )
        }

        /**
         * Each request needs a connected network. A negative delay is clamped to zero, and retries
         * back off exponentially from 15 seconds.
         */
        private fun recoveryRequest(jobId: String, initialDelaySeconds: Long): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<ChatAcceptedAttachmentRecoveryWorker>()
                .setInputData(workDataOf(inputJobId to jobId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(initialDelaySeconds.coerceAtLeast(0L), TimeUnit.SECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    15,
                    TimeUnit.SECONDS
                )
                .build()

        /**
         * Any exception, including a failed database open, yields an empty list, so the scan
         * queues nothing. An empty input returns early without touching the database.
         */
        private suspend fun currentOwnerMatches(
            context: Context,
            manifests: List<ChatAcceptedAttachmentRecoveryManifest>
        ): List<ChatAcceptedAttachmentRecoveryManifest> = runCatching {
            if (manifests.isEmpty()) return@runCatching emptyList()
            val database = AlneMexDatabaseProvider.get(context)
            val dependencies = ChatAcceptedAttachmentRecoveryDependencies(
                database,
                WalletRepository(context, database),
                null,
                null
            )
            manifests.filter { recoveryOwnerIsCurrent(dependencies, it) }
        }.getOrDefault(emptyList())

        private fun uniqueWorkName(jobId: String): String = uniqueWorkPrefix + jobId

        private fun String.isOpaqueJobId(): Boolean =
            opaqueJobIdPattern.matches(this)
    }
}

/**
 * Thin alias with the same default cap of 8 terminal replays.
 */
internal fun startupRecoveryJobIds(
    candidates: ChatAcceptedAttachmentStartupRecoveryCandidates,
    ownerMatched: List<ChatAcceptedAttachmentRecoveryManifest>,
    maximumTerminalReplayJobs: Int = 8
): List<String> = ownerActivationRecoveryJobIds(candidates, ownerMatched, maximumTerminalReplayJobs)

internal fun ownerActivationRecoveryJobIds(
    candidates: ChatAcceptedAttachmentStartupRecoveryCandidates,
    ownerMatched: List<ChatAcceptedAttachmentRecoveryManifest>,
    maximumTerminalReplayJobs: Int = 8
): List<String> {
    // A negative cap throws IllegalArgumentException instead of being treated as zero.
    require(maximumTerminalReplayJobs >= 0)
    val matchedJobIds = ownerMatched.map { it.jobId }.toSet()
    return buildList {
        candidates.active
            .filter { it.jobId in matchedJobIds }
            .forEach { add(it.jobId) }
        // The cap applies only to terminal manifests, after owner filtering; active matches are
        // never capped. Example: active [a, b], terminal [c, d], matched {a, c, d}, cap 1 gives
        // [a, c]. distinct keeps the first occurrence, so an id that appears in both lists stays
        // in its active position.
        candidates.terminal
            .filter { it.jobId in matchedJobIds }
            .asSequence()
            .take(maximumTerminalReplayJobs)
            .forEach { add(it.jobId) }
    }.distinct()
}
