/*
 * Runs a WorkManager job that drains the local Groups Fast Feed outbox once outbound push work is
 * allowed and an account 0 wallet binding exists. Before any row is appended, each one is checked:
 * its sender and signer must match that wallet, and its sender's membership must permit it. Push
 * permission is checked again before the drain, during it, after it and after cursor
 * acknowledgement. Each time it is found revoked, all queued drains are cancelled and the run ends
 * successfully. Leftover retryable or pending rows schedule a follow-up run, and thrown failures
 * use WorkManager retry up to a fixed budget.
 */
package com.alnemex.android.groups

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.GroupFastFeedOutboxEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Network-required background worker that drains the local Groups Fast Feed outbox.
 *
 * Failed drains are retried with linear backoff for up to [maxWorkerAttempts] runs; once
 * that budget is used up the local rows stay parked.
 */
class GroupsFastFeedOutboxWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // Returning success rather than failure keeps WorkManager from retrying while push is off;
        // pushWorkAllowed has already cancelled the queued work.
        if (!pushWorkAllowed(context)) {
            return Result.success()
        }
        val database = AlneMexDatabaseProvider.get(context)
        // A missing or blank reason input becomes "scheduled", so log details always carry a
        // reason.
        val reason = inputData.getString(keyReason).orEmpty().ifBlank { "scheduled" }
        val binding = WalletRepository(context = context, database = database).walletV2GroupAccount0Binding()
            ?: run {
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "groups_fast_feed",
                    event = "groups_fast_feed_outbox_worker_parked_identity_missing",
                    details = "reason=$reason; workerAttempt=$runAttemptCount; successor=false",
                )
                // A missing wallet binding ends the run with success, so it is not retried and no
                // successor is queued; the rows stay in the outbox until something else enqueues a
                // drain.
                return Result.success()
            }

        return try {
            if (!pushWorkStillAllowed(context)) {
                return Result.success()
            }
            val groups = GroupRepository(database)
            // The identity check runs first, so the participant lookup only happens for events
            // signed as the account 0 wallet.
            val canAppend: suspend (GroupFastFeedOutboxEntity) -> Boolean = { item ->
                val senderAuth = canAppendForAccount0Identity(
                    account0Address = binding.address,
                    account0PublicKeyHex = binding.publicKeyHex,
                    eventJson = item.eventJson,
                )
                if (!senderAuth) {
                    false
                } else {
                    val participant = groups.participantForAddress(item.groupId, binding.address)
                    canAppendForMembership(participant?.state, item.eventJson)
                }
            }
            // The shouldContinue callback re-checks push permission while the drain is running, so
            // the drain can be stopped partway.
            val result = GroupsFastFeedOutbox(database).drainDue(
                canAppend = canAppend,
                shouldContinue = { pushWorkStillAllowed(context) },
            )
            if (!pushWorkStillAllowed(context)) {
                GroupsFastFeedOutboxWorker.cancelScheduledForConfirmedOptOut(context)
                return Result.success()
            }
            DiagnosticLogRepository(database).log(
                level = if (result.failed > 0) "WARN" else "INFO",
                category = "groups_fast_feed",
                event = "groups_fast_feed_outbox_worker_done",
                details = "reason=$reason; attempted=${result.attempted}; appended=${result.appended}; " +
                    "retryable=${result.retryable}; failed=${result.failed}; " +
                    "pending=${result.pending}; next=${result.nextAttemptAtMillis ?: 0L}",
            )
            // Pending cursors are acknowledged only after the drain and its log entry, so they
            // follow any rows this run appended.
            GroupsFastFeedRuntime.ackPendingCursorsAfterOutboxDrain(
                context = context,
                reason = "${reason}_outbox_worker",
            )
            if (!pushWorkStillAllowed(context)) {
                GroupsFastFeedOutboxWorker.cancelScheduledForConfirmedOptOut(context)
                return Result.success()
            }
            // The follow-up is skipped only when nothing retryable or pending is left; failed rows
            // alone do not schedule another run.
            if (result.retryable <= 0 &&
                result.pending <= 0
            ) {
                Result.success()
            } else {
                val nextDelay = nextDrainDelaySeconds(
                    nowMillis = System.currentTimeMillis(),
                    nextAttemptAtMillis = result.nextAttemptAtMillis,
                )
                // This is enqueued from inside the running unique work, so APPEND_OR_REPLACE
                // chains it after this run, where KEEP would drop it.
                enqueueFollowUp(
                    context = context,
                    reason = "${reason}_follow_up",
                    initialDelaySeconds = nextDelay,
                )
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "groups_fast_feed",
                    event = "groups_fast_feed_outbox_worker_follow_up_scheduled",
                    details = "reason=$reason; delaySeconds=$nextDelay; pending=${result.pending}",
                )
                Result.success()
            }
        } catch (throwable: Throwable) {
            // This is called before the permission check and logging, so cancellation is handled
            // before the failure path runs.
            throwIfGroupsFastFeedCancellation(throwable)
            if (!pushWorkStillAllowed(context)) {
                GroupsFastFeedOutboxWorker.cancelScheduledForConfirmedOptOut(context)
                return Result.success()
            }
            Log.w(GroupsFastFeedOutboxWorker.tag, "Failed to drain Groups Fast Feed outbox reason=$reason", throwable)
            DiagnosticLogRepository(database).log(
                level = "WARN",
                category = "groups_fast_feed",
                event = "groups_fast_feed_outbox_worker_failed",
                details = "reason=$reason; workerAttempt=$runAttemptCount; " +
                    throwable.message.orEmpty().take(180),
            )
            // runAttemptCount starts at 0. Runs 0 through 6 return retry, and run 7 (7 + 1 = 8)
            // gives up, so there are eight runs in total.
            if (runAttemptCount + 1 < GroupsFastFeedOutboxWorker.maxWorkerAttempts) Result.retry() else {
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "groups_fast_feed",
                    event = "groups_fast_feed_outbox_worker_retry_budget_exhausted",
                    details = "reason=$reason; attempts=${GroupsFastFeedOutboxWorker.maxWorkerAttempts}; durableRows=parked; successor=false",
                )
                Result.success()
            }
        }
    }

    companion object {
        private const val tag = "AlneMexGroupsOutboxWorker"
        private const val uniqueWorkName = "alnemex_groups_fast_feed_outbox_drain"
        /**
         * This tag goes on every request, so cancelAllWorkByTag can reach drains that are no
         * longer under the unique name.
         */
        private const val workTag = "alnemex_groups_fast_feed_outbox_drain_v1"
        private const val keyReason = "reason"
        const val maxWorkerAttempts = 8

        /**
         * Delays below zero are clamped to 0. Because the policy is KEEP, a drain that is already
         * queued or running wins, and this request and its delay are discarded.
         */
        fun enqueue(context: Context, reason: String, initialDelaySeconds: Long = 1L) {
            val app = context.applicationContext
            if (!pushWorkAllowed(app)) return
            val delay = initialDelaySeconds.coerceAtLeast(0L)
            WorkManager.getInstance(app).enqueueUniqueWork(
                uniqueWorkName,
                existingWorkPolicyForDelaySeconds(delay),
                request(reason = reason, initialDelaySeconds = delay),
            )
        }

        /**
         * The delay argument is ignored; every delay maps to KEEP.
         */
        internal fun existingWorkPolicyForDelaySeconds(delaySeconds: Long): ExistingWorkPolicy =
            ExistingWorkPolicy.KEEP

        internal fun nextDrainDelaySeconds(nowMillis: Long, nextAttemptAtMillis: Long?): Long {
            // This rounds the remaining milliseconds up to whole seconds. For example, a gap of
            // 1500 ms gives (1500 + 999) / 1000 = 2, and a time already past gives (0 + 999) /
            // 1000 = 0. A null time falls back to 2 seconds.
            return nextAttemptAtMillis?.let { ((it - nowMillis).coerceAtLeast(0L) + 999L) / 1000L } ?: 2L
        }

        // Members that are not joined may only append their own join or leave events.
        internal fun canAppendForMembership(participantState: String?, eventJson: String): Boolean {
            // A null state (no participant row) or "joined" in any case allows the event.
            // Otherwise, an event that fails to parse yields "" and is refused; for example,
            // "left" with type "group_join_v2" is allowed.
            return participantState == null || participantState.equals("joined", ignoreCase = true) ||
                eventJson.runCatching { JSONObject(this).optString("type").trim().lowercase() }
                    .getOrDefault("")
                    .let { it == "group_join_v2" || it == "group_leave_v2" }
        }

        internal fun canAppendForAccount0Identity(
            account0Address: String,
            account0PublicKeyHex: String?,
            eventJson: String,
        ): Boolean {
            val address = account0Address.trim().lowercase(java.util.Locale.US)
            val publicKey = account0PublicKeyHex?.trim()?.lowercase(java.util.Locale.US)
            // The key must be exactly 64 characters after trimming, and the address must not be
            // blank. Otherwise the method returns false before any JSON is parsed.
            if (publicKey?.length != 64 || address.isEmpty()) return false
            val event = runCatching { JSONObject(eventJson) }.getOrNull() ?: return false
            val signature = event.optJSONObject("signature") ?: return false
            // All three fields are trimmed and compared case-insensitively in the US locale. A
            // missing field reads as "", which cannot equal the non-empty address or the
            // 64-character key.
            return event.optString("sender_wallet").trim().lowercase(java.util.Locale.US) == address &&
                signature.optString("signer_wallet").trim().lowercase(java.util.Locale.US) == address &&
                signature.optString("public_key_hint").trim().lowercase(java.util.Locale.US) == publicKey
        }

        private fun enqueueFollowUp(context: Context, reason: String, initialDelaySeconds: Long) {
            val app = context.applicationContext
            if (!pushWorkAllowed(app)) return
            WorkManager.getInstance(app).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request(reason = reason, initialDelaySeconds = initialDelaySeconds.coerceAtLeast(0L)),
            )
        }

        /**
         * Unlike pushWorkStillAllowed, a negative answer here also cancels every scheduled drain.
         */
        private fun pushWorkAllowed(context: Context): Boolean {
            val app = context.applicationContext
            if (pushWorkStillAllowed(app)) return true
            cancelScheduledForConfirmedOptOut(app)
            return false
        }

        private fun pushWorkStillAllowed(context: Context): Boolean {
            val app = context.applicationContext
            // The availability state is refreshed before the gate is read, so each check uses
            // current state rather than a cached flag.
            AlneMexPushAvailabilityRuntime.refresh(app)
            return AlneMexPushPermissionGate.outboundAllowed
        }

        fun cancelScheduledForConfirmedOptOut(context: Context) {
            val app = context.applicationContext
            val workManager = WorkManager.getInstance(app)
            // Cancelling both by unique name and by tag covers chained follow-ups as well as any
            // request carrying the tag.
            workManager.cancelUniqueWork(uniqueWorkName)
            workManager.cancelAllWorkByTag(workTag)
        }

        private fun request(reason: String, initialDelaySeconds: Long): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<GroupsFastFeedOutboxWorker>()
                .addTag(workTag)
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(Data.Builder().putString(keyReason, reason.take(80)).build())
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build()
    }

}
