/*
 * Runs a WorkManager job that drains pending Groups Fast Feed wakes while outbound push work is
 * permitted. enqueue schedules one unique, network-bound request whose reason reaches doWork.
 * doWork drains for at most two passes or four seconds, then retries while progress or pending
 * wakes remain. The permission gate is checked again around each step, and a denial ends the job
 * as success.
 */
package com.alnemex.android.groups

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import java.util.concurrent.TimeUnit

class GroupsFastFeedWakeWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        if (!pushWorkAllowed()) return Result.success()
        // Missing or blank input becomes "scheduled", so drain reasons and logs always carry a
        // label.
        val reason = inputData.getString(keyReason).orEmpty().ifBlank { "scheduled" }
        return try {
            var pass = 0
            val startedAt = SystemClock.elapsedRealtime()
            var lastAppliedCount = 0
            while (true) {
                if (!pushWorkAllowed()) return Result.success()
                // Later passes get a suffixed reason; for example, reason "push" on the second
                // pass becomes "push_drain_2".
                val drainReason = if (pass == 0) reason else "${reason}_drain_${pass + 1}"
                lastAppliedCount = GroupsFastFeedRuntime.drainPendingWakesCoalesced(applicationContext, drainReason)
                pass += 1
                val elapsedMs = SystemClock.elapsedRealtime() - startedAt
                if (!pushWorkAllowed()) return Result.success()
                // Stops when nothing is pending, after maxDrainPasses passes, or once
                // maxDrainMillis have elapsed; time is checked only after a pass, so a single pass
                // can run past the limit.
                if (!GroupsFastFeedPendingWakeStore.hasPending(applicationContext) ||
                    pass >= maxDrainPasses ||
                    elapsedMs >= maxDrainMillis
                ) {
                    break
                }
            }
            if (!pushWorkAllowed()) return Result.success()
            // Retry while the last pass made progress or wakes are still pending.
            when {
                (lastAppliedCount > 0 || GroupsFastFeedPendingWakeStore.hasPending(applicationContext)) &&
                    runAttemptCount < maxRetryCount -> Result.retry()
                else -> Result.success()
            }
        } catch (cause: Throwable) {
            throwIfGroupsFastFeedCancellation(cause)
            if (!pushWorkAllowed()) return Result.success()
            Log.w(tag, "Failed to sync pending Groups Fast Feed wakes reason=$reason", cause)
            // runAttemptCount starts at zero, so with maxRetryCount 4 a failing job runs at most
            // five times before success ends the retries.
            if (runAttemptCount < maxRetryCount) Result.retry() else Result.success()
        }
    }

    companion object {
        private const val tag = "AlneMexGroupsWakeWorker"
        private const val keyReason = "reason"
        private const val uniqueWorkName = "alnemex_groups_fast_feed_pending_wakes"
        private const val maxRetryCount = 4
        private const val maxDrainPasses = 2
        private const val maxDrainMillis = 4_000L

        /**
         * Refreshes availability first; when outbound push is not allowed, any queued unique work
         * is cancelled instead of scheduled.
         */
        fun enqueue(context: Context, reason: String, initialDelaySeconds: Long = 1L) {
            val appContext = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) {
                WorkManager.getInstance(appContext).cancelUniqueWork(uniqueWorkName)
                return
            }

            // The reason is cut to 80 characters, negative delays clamp to zero, and retries back
            // off linearly from 10 seconds.
            val request = OneTimeWorkRequestBuilder<GroupsFastFeedWakeWorker>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(workDataOf(keyReason to reason.take(80)))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(initialDelaySeconds.coerceAtLeast(0L), TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                .build()

            // KEEP leaves an already queued or running request in place, so repeated calls
            // coalesce and the newer reason is dropped.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }

    /**
     * Refreshes before reading the gate, so each check sees current availability.
     */
    private fun pushWorkAllowed(): Boolean {
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        return AlneMexPushPermissionGate.outboundAllowed
    }
}
