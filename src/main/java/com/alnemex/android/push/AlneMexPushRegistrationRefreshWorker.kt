/*
 * Re-registers the device's FCM token with several push backends from a WorkManager job, logs each
 * outcome, and picks success or retry. doWork fetches the token once and shares it across the
 * indexer, fast-push, pending-drain and groups steps, each wrapped in its own runCatching so one
 * failing step does not stop the later ones. pushPipelineAllowed is re-checked between steps; once
 * outbound push is disallowed, the worker cancels its scheduled work and ends with success. The
 * companion schedules a 15-minute periodic job and one-time jobs, and throttles the one-time jobs
 * with timestamps kept in SharedPreferences.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.firebase.messaging.FirebaseMessaging
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastPushFeatureFlags
import com.alnemex.android.fast.FastPushPendingSyncer
import com.alnemex.android.fast.FastPushRegistrationManager
import com.alnemex.android.fast.throwIfFastPushPendingCancellation
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class AlneMexPushRegistrationRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * Ends in success when push is disallowed at any checkpoint or all steps finish. Ends in retry
     * when token recovery recommends it, when the receive-watch health check fails, or when an
     * exception escapes to getOrElse.
     */
    override suspend fun doWork(): Result {
        val appContext = applicationContext
        // Checked before any input or network work, so an opted-out device does nothing. Success
        // rather than failure keeps WorkManager from rescheduling it.
        if (!pushPipelineAllowed(appContext)) return Result.success()
        // A missing or blank value such as "  " becomes "route_alias_changed". The reason only
        // feeds log details and the pending-sync reason.
        val reason = inputData.getString(inputReasonKey).orEmpty().ifBlank { "route_alias_changed" }
        val force = inputData.getBoolean(inputForceKey, false)
        // runCatching is inline, so each `return Result.success()` inside the lambda returns from
        // doWork itself and skips getOrElse.
        return runCatching {
            val walletRepository = WalletRepository(appContext)
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // A failed token fetch throws straight to getOrElse, which logs it and returns retry.
            // Every registration below uses this same token.
            val fcmToken = currentFcmToken()
            if (!pushPipelineAllowed(appContext)) return Result.success()
            val database = AlneMexDatabaseProvider.get(appContext)
            // Read before the registrations run. Whether it is null later decides if the combined
            // health check applies.
            val receiveWatchPlan = walletRepository.walletV2ReceiveWatchRegistrationPlan()
            // The inner runCatching turns an indexer failure into a logged warning, so the fast
            // and groups registrations still run.
            val indexerRegistration = runCatching {
                PushRegistrationManager.registerFcmToken(
                    walletRepository = walletRepository,
                    token = fcmToken,
                    forceRefresh = force
                )
            }
            indexerRegistration.exceptionOrNull()?.let { error ->
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "push",
                    event = "registration_refresh_worker_indexer_failed",
                    details = "reason=$reason; force=$force; ${error.message.orEmpty()}"
                )
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // The registered flag of this result is used later as fastRegistered in the health
            // check. A thrown error counts as not registered.
            val fastRegistration = runCatching {
                FastPushRegistrationManager.registerFcmToken(
                    walletRepository = walletRepository,
                    token = fcmToken,
                    forceRefresh = force
                )
            }
            fastRegistration.exceptionOrNull()?.let { error ->
                DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                    level = "WARN",
                    category = "fast_push",
                    event = "registration_refresh_worker_fast_failed",
                    details = "reason=$reason; force=$force; ${error.message.orEmpty()}"
                )
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // Drains pending fast-push items after fast registration. With the default reason, the
            // sync reason becomes "registration_refresh_route_alias_changed".
            runCatching {
                FastPushPendingSyncer.syncPending(
                    context = appContext,
                    reason = "registration_refresh_$reason"
                )
            }.onSuccess { pendingResult ->
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "fast_push",
                    event = "registration_refresh_worker_fast_pending_drained",
                    details = "reason=$reason; force=$force; fetched=${pendingResult.fetched}; handled=${pendingResult.handled}; acked=${pendingResult.acked}"
                )
            }.onFailure { error ->
                throwIfFastPushPendingCancellation(error)
                // Only errors that throwIfFastPushPendingCancellation lets through reach this
                // warning. A drain failure never fails the worker.
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "fast_push",
                    event = "registration_refresh_worker_fast_pending_failed",
                    details = "reason=$reason; force=$force; ${error.message.orEmpty()}"
                )
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // The groups result drives token recovery below. Its failure, like the others, is only
            // logged.
            val groupsRegistration = runCatching {
                GroupsFastFeedRuntime.registerFcmToken(
                    context = appContext,
                    walletRepository = walletRepository,
                    token = fcmToken,
                    forceRefresh = force
                )
            }
            groupsRegistration.exceptionOrNull()?.let { error ->
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "groups_fast_feed",
                    event = "registration_refresh_worker_groups_failed",
                    details = "reason=$reason; force=$force; ${error.message.orEmpty()}"
                )
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // tokenRejected is read only from a successful result. A thrown groups registration
            // yields null, so recovery is skipped.
            if (groupsRegistration.getOrNull()?.tokenRejected == true) {
                val recovery = AlneMexFcmTokenRecovery.recover(
                    context = appContext,
                    walletRepository = walletRepository,
                    rejectedToken = fcmToken
                )
                // The log level shows whether the replacement token was registered with groups:
                // INFO if so, WARN if not.
                DiagnosticLogRepository(database).log(
                    level = if (recovery.groupsRegistered) "INFO" else "WARN",
                    category = "groups_fast_feed",
                    event = "registration_refresh_worker_token_rejected",
                    details = "reason=$reason; force=$force; action=recover_fcm_token; " +
                        "rotated=${recovery.rotated}; replacementRegistered=${recovery.groupsRegistered}"
                )
                if (!pushPipelineAllowed(appContext)) return Result.success()
                // Without a retry recommendation, the worker goes on to the health check and
                // backfill even after a rejection.
                if (recovery.retryRecommended) return Result.retry()
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // Runs only when a receive-watch plan exists. Each registered flag is false both when
            // its call threw and when it returned registered = false.
            if (receiveWatchPlan != null && !ReceiveWatchCombinedHealth.isHealthy(
                    indexerRegistered = indexerRegistration.getOrNull()?.registered == true,
                    fastRequired = FastPushFeatureFlags.receiveWatchEnabled,
                    fastRegistered = fastRegistration.getOrNull()?.registered == true
                )
            ) {
                DiagnosticLogRepository(database).log(
                    level = "WARN",
                    category = "push",
                    event = "receive_watch_v2_refresh_degraded",
                    details = "reason=$reason; force=$force; indexerHealthy=${indexerRegistration.getOrNull()?.registered == true}; " +
                        "fastHealthy=${fastRegistration.getOrNull()?.registered == true}"
                )
                // Returning here skips the contact-request backfill. The backfill therefore runs
                // only when there is no plan or the health check passes.
                return Result.retry()
            }
            if (!pushPipelineAllowed(appContext)) return Result.success()
            // Skipped when no wallet is stored. An exception from the backfill reaches getOrElse
            // and turns the run into a retry.
            walletRepository.loadStoredWallet()?.let { wallet ->
                val syncer = ContextualChatSyncer(database, walletRepository, appContext)
                val backfill = syncer.syncContactRequestInboxBackfill(wallet)
                // Logs at INFO only when at least one request was inserted. An empty backfill is
                // logged at DEBUG.
                val level = if (backfill.inserted > 0) "INFO" else "DEBUG"
                DiagnosticLogRepository(database).log(
                    level = level,
                    category = "request",
                    event = "contact_request_inbox_backfill_done",
                    details = "reason=$reason; fetched=${backfill.fetched}; inserted=${backfill.inserted}; aliases=${backfill.observedAliases}"
                )
            }
            DiagnosticLogRepository(database).log(
                level = "INFO",
                category = "push",
                event = "registration_refresh_worker_done",
                details = "reason=$reason; force=$force"
            )
            Result.success()
        }.getOrElse { error ->
            throwIfFastPushPendingCancellation(error)
            // A failure that coincides with lost push permission is reported as success, with no
            // warning logged.
            if (!pushPipelineAllowed(appContext)) return Result.success()
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(appContext)).log(
                level = "WARN",
                category = "push",
                event = "registration_refresh_worker_failed",
                details = "reason=$reason; force=$force; ${error.message.orEmpty()}"
            )
            // Any other escaped error, such as a failed token fetch, is retried under
            // WorkManager's backoff.
            Result.retry()
        }
    }

    // Refreshes push availability and cancels scheduled work when outbound push is not allowed.
    private fun pushPipelineAllowed(context: Context): Boolean {
        // Refreshed first so that outboundAllowed reflects the current state. Reading the gate
        // also has a side effect: a false result cancels both scheduled jobs.
        AlneMexPushAvailabilityRuntime.refresh(context)
        val allowed = AlneMexPushPermissionGate.outboundAllowed
        if (!allowed) cancelScheduledForConfirmedOptOut(context)
        return allowed
    }

    /**
     * Bridges the Firebase Task callback into a suspend call that either returns the token or
     * throws.
     */
    private suspend fun currentFcmToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                continuation.resumeWithException(
                    task.exception ?: IllegalStateException("Firebase did not return an FCM token.")
                )
                return@addOnCompleteListener
            }
            continuation.resume(task.result)
        }
    }

    companion object {
        private const val inputReasonKey = "reason"
        private const val inputForceKey = "force"
        private const val uniqueWorkName = "alnemex_push_registration_route_refresh"
        private const val periodicWorkName = "alnemex_push_registration_periodic_health"
        private const val enqueuePrefsName = "alnemex_push_registration_refresh"
        private const val lastEnqueueMillisKey = "last_enqueue_millis"
        private const val lastForceEnqueueMillisKey = "last_force_enqueue_millis"
        /**
         * Fifteen minutes is WorkManager's minimum allowed periodic interval.
         */
        private const val periodicRefreshIntervalMinutes = 15L
        /**
         * 10 × 60 × 1000 = 600,000 ms, a ten-minute window for non-forced enqueues.
         */
        private const val minEnqueueIntervalMillis = 10L * 60L * 1000L
        /**
         * 2 × 1000 = 2,000 ms, the window for forced enqueues.
         */
        private const val minForceEnqueueIntervalMillis = 2L * 1000L

        fun enqueue(context: Context, reason: String, force: Boolean = false) {
            enqueueInternal(context, reason, force)
        }

        /**
         * Checks the same permission gate as enqueue, but applies no throttle. The reason passed
         * to the job is fixed and force is off.
         */
        fun schedulePeriodic(context: Context) {
            val appContext = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) {
                cancelScheduledForConfirmedOptOut(appContext)
                return
            }
            val request = PeriodicWorkRequestBuilder<AlneMexPushRegistrationRefreshWorker>(
                periodicRefreshIntervalMinutes,
                TimeUnit.MINUTES
            ).addTag("alnemex-push-dependent-work-v1")
                .setInputData(
                    workDataOf(
                        inputReasonKey to "periodic_self_indexer_status",
                        inputForceKey to false
                    )
                )
                .build()
            // UPDATE keeps an already scheduled periodic job and swaps in this request's spec, so
            // calling this repeatedly does not create duplicates.
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                periodicWorkName,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }

        /**
         * Does nothing while outbound push is allowed. Only the two unique work names are
         * cancelled, not other work that carries the shared tag.
         */
        fun cancelScheduledForConfirmedOptOut(context: Context) {
            if (AlneMexPushPermissionGate.outboundAllowed) return
            val appContext = context.applicationContext
            WorkManager.getInstance(appContext).apply {
                cancelUniqueWork(uniqueWorkName)
                cancelUniqueWork(periodicWorkName)
            }
        }

        private fun enqueueInternal(context: Context, reason: String, force: Boolean) {
            val appContext = context.applicationContext
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) {
                cancelScheduledForConfirmedOptOut(appContext)
                return
            }
            // Both stored timestamps default to 0, so the first enqueue of each kind is never
            // throttled.
            val now = System.currentTimeMillis()
            val prefs = appContext.getSharedPreferences(enqueuePrefsName, Context.MODE_PRIVATE)
            val lastEnqueueMillis = prefs.getLong(lastEnqueueMillisKey, 0L)
            val lastForceEnqueueMillis = prefs.getLong(lastForceEnqueueMillisKey, 0L)
            // Throttle repeated enqueues; forced requests use a shorter window unless the reason bypasses it.
            if (force &&
                !AlneMexPushRegistrationRefreshPolicy.bypassesForceThrottle(reason) &&
                now - lastForceEnqueueMillis < minForceEnqueueIntervalMillis
            ) {
                // Forced example: last forced at 1,000,000 and now 1,001,500 gives 1,500 < 2,000,
                // so the request is dropped unless its reason bypasses the window. Forced requests
                // never check the ten-minute window.
                return
            }
            if (!force && now - lastEnqueueMillis < minEnqueueIntervalMillis) {
                // Non-forced example: last enqueue at 1,000,000 and now 1,300,000 gives 300,000 <
                // 600,000, so the request is dropped.
                return
            }
            // Timestamps are written before WorkManager is called. A forced enqueue updates both
            // keys, so it also restarts the ten-minute window for non-forced calls.
            prefs.edit().apply {
                putLong(lastEnqueueMillisKey, now)
                if (force) putLong(lastForceEnqueueMillisKey, now)
            }.apply()
            val request = OneTimeWorkRequestBuilder<AlneMexPushRegistrationRefreshWorker>()
                .addTag("alnemex-push-dependent-work-v1")
                .setInputData(
                    workDataOf(
                        inputReasonKey to reason,
                        inputForceKey to force
                    )
                )
                .build()
            // REPLACE cancels any pending or running one-time job and starts this one. KEEP
            // discards this request if one is already queued or running, yet its timestamp was
            // still stored above.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                uniqueWorkName,
                if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
