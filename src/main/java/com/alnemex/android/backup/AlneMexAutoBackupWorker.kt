/*
 * Runs the automatic backup as WorkManager periodic work and keeps that schedule in step with
 * persisted settings. The companion functions enqueue one unique periodic job, with its first run
 * placed at the stored next-planned time. doWork serializes runs through a shared mutex, checks
 * the enabled flag, a success budget and the stored passphrase, then exports and records the
 * outcome. After most outcomes the settings are reloaded and rescheduled, so the job follows the
 * newest planned time. A failed run is retried up to twice with growing delays before falling back
 * to the normal interval.
 */
package com.alnemex.android.backup

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class AlneMexAutoBackupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * The mutex lives in the companion, so every worker instance in this process waits for any run
     * already in progress before starting its own.
     */
    override suspend fun doWork(): Result = executionMutex.withLock { doSerializedWork() }

    private suspend fun doSerializedWork(): Result {
        val context = applicationContext
        val settingsStore = AlneMexAutoBackupSettingsStore(context)
        val changeStateStore = AlneMexAutoBackupChangeStateStore(context)
        val settings = settingsStore.load()
        // A disabled feature ends as success so WorkManager does not retry, and no schedule change
        // is made here.
        if (!settings.enabled) return Result.success()

        val budgetNow = System.currentTimeMillis()
        val remainingBudget = settingsStore.successBudgetRemainingMillis(budgetNow, settings)
        // A positive remaining budget means a recent success is still fresh, so the run is skipped
        // and the plan is pushed to the moment the budget expires, for example now plus 20 minutes
        // if 20 minutes remain.
        if (remainingBudget > 0L) {
            val deferredSettings = settingsStore.deferNextPlannedRunUntil(budgetNow + remainingBudget)
            schedule(context, deferredSettings, replaceExisting = true)
            return Result.success()
        }

        // A load failure, or a key shorter than 8 characters after trimming, both yield null and
        // take the skip path below.
        val passphrase = runCatching { AlneMexBackupPassphraseStore(context).load() }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.length >= 8 }
        if (passphrase == null) {
            val message = alnemexText("Automatisches Backup uebersprungen: kein gespeicherter Backup-Schluessel.")
            val nextAttemptAt = AlneMexAutoBackupSettingsStore.nextRunAfter(
                nowMillis = System.currentTimeMillis(),
                intervalHours = settings.normalizedIntervalHours
            )
            settingsStore.markFailure(
                message = message,
                nextRunAtMillis = nextAttemptAt
            )
            logDiagnostic(context, "auto_backup_skipped", message)
            // Settings are reloaded after markFailure so that schedule sees the next-attempt time
            // just written rather than the stale plan.
            schedule(context, settingsStore.load(), replaceExisting = true)
            return Result.success()
        }

        return try {
            // Automatic backups may have been turned off since this run was scheduled.
            if (!settingsStore.isEnabledRaw) return Result.success()

            val database = AlneMexDatabaseProvider.get(context)
            val backupResult = AlneMexBackupManager(context, database).exportAutomaticBackup(
                passphrase = passphrase,
                options = AlneMexBackupOptions(
                    includeWalletSecrets = true,
                    includeOriginalMedia = settings.includeOriginalMedia
                ),
                keepLast = settings.maxSnapshots
            )
            val summary = alnemexText(
                "Automatisches Backup fertig: %s, %d Zeilen.",
                backupResult.candidate.displayName,
                backupResult.exportResult.rowCount
            )
            // Each bookkeeping step after a finished export is wrapped on its own, so a failure
            // there is only logged and cannot reach the outer catch, mark the backup as failed or
            // trigger a retry.
            runCatching {
                settingsStore.markSuccess(
                    message = summary,
                    nowMillis = System.currentTimeMillis(),
                    kind = AlneMexBackupRunKind.Automatic,
                    displayName = backupResult.candidate.displayName,
                    rowCount = backupResult.exportResult.rowCount,
                    backupBytes = backupResult.exportResult.backupBytes
                )
            }.onFailure { failure -> Log.w(tag, "Backup-Erfolgsverlauf konnte nicht aktualisiert werden.", failure) }
            runCatching {
                schedule(context, settingsStore.load(), replaceExisting = true)
            }.onFailure { failure -> Log.w(tag, "Naechster Backup-Termin konnte nicht aktualisiert werden.", failure) }
            runCatching {
                DiagnosticLogRepository(database).log(
                    level = "INFO",
                    category = "backup",
                    event = "auto_backup_finished",
                    details = AlneMexAutoBackupDiagnosticDetails.finished(
                        rowCount = backupResult.exportResult.rowCount,
                        backupBytes = backupResult.exportResult.backupBytes
                    )
                )
            }.onFailure { failure -> Log.w(tag, "Backup-Erfolgsdiagnostik konnte nicht gespeichert werden.", failure) }
            runCatching {
                // Changes recorded while the export was running still need a backup, so the change
                // path is started again if the store still reports pending changes.
                if (changeStateStore.load().hasPendingChanges) {
                    scheduleAfterRelevantChange(context)
                }
            }.onFailure { failure -> Log.w(tag, "Backup-Folgetermin konnte nicht geprueft werden.", failure) }
            Result.success()
        } catch (runBudget: AlneMexBackupRunBudgetActiveException) {
            // Another run finished recently; only log it and keep the stored plan.
            logDiagnostic(
                context,
                "auto_backup_deduplicated",
                "reason=success_budget; retryAfterMillis=${runBudget.retryAfterMillis}"
            )
            runCatching { schedule(context, settingsStore.load(), replaceExisting = true) }
            Result.success()
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown before the generic catch so that a stopped worker is not
            // recorded as a failed backup.
            throw cancellation
        } catch (failure: Throwable) {
            val message = alnemexText("Automatisches Backup fehlgeschlagen.")
            // With maxRetryCount 2, attempts 0 and 1 retry and attempt 2 falls back to the regular
            // interval.
            val shouldRetry = runAttemptCount < maxRetryCount
            val attemptedAt = System.currentTimeMillis()
            val failureNextRun = if (shouldRetry) {
                // The shift is capped at 2, giving 30, 60 or 120 minutes. For example,
                // runAttemptCount 1 gives 30 * 2 = 60 minutes after the attempt.
                val retryMinutes = 30L * (1L shl runAttemptCount.coerceAtMost(2))
                attemptedAt + TimeUnit.MINUTES.toMillis(retryMinutes)
            } else {
                AlneMexAutoBackupSettingsStore.nextRunAfter(
                    nowMillis = attemptedAt,
                    intervalHours = settings.normalizedIntervalHours
                )
            }
            settingsStore.markFailure(
                message = message,
                nowMillis = attemptedAt,
                nextRunAtMillis = failureNextRun
            )
            // The details are cut to 240 characters before they go to the diagnostic log.
            logDiagnostic(context, "auto_backup_failed", message.take(240))
            Log.w(tag, message, failure)
            if (shouldRetry) {
                // On retry, rescheduling is left to WorkManager's backoff, and only the stored
                // next-run time is updated.
                Result.retry()
            } else {
                runCatching { schedule(context, settingsStore.load(), replaceExisting = true) }
                Result.success()
            }
        }
    }

    companion object {
        private const val tag = "AlneMexAutoBackup"
        const val uniqueWorkName: String = "alnemex-auto-backup"
        const val changeUniqueWorkName: String = "alnemex-auto-backup-relevant-change"
        /**
         * The mutex is process-wide and has no effect across separate processes.
         */
        private val executionMutex = Mutex()
        private const val maxRetryCount = 2

        fun scheduleIfEnabled(context: Context) {
            val settingsStore = AlneMexAutoBackupSettingsStore(context.applicationContext)
            val settings = settingsStore.load()
            if (settings.enabled) {
                // A concurrent settings update can disable the feature after this miss and before
                // the write; the worker rechecks the same persisted enabled flag before exporting.
                val enabledSettings = if (settings.nextPlannedRunAtMillis == null) {
                    // With no planned time stored, the settings are saved again with the
                    // normalized interval, and the settings returned by save are what get
                    // scheduled.
                    settingsStore.save(
                        enabled = true,
                        intervalHours = settings.normalizedIntervalHours
                    )
                } else {
                    settings
                }
                schedule(context, enabledSettings, replaceExisting = true)
            } else {
                // Both unique work names are cancelled when the feature is off.
                cancel(context)
            }
        }

        /**
         * Any call with disabled settings cancels instead of enqueueing, so callers can pass
         * freshly loaded settings without checking the flag first.
         */
        fun schedule(
            context: Context,
            settings: AlneMexAutoBackupSettings,
            replaceExisting: Boolean = true
        ) {
            if (!settings.enabled) {
                cancel(context)
                return
            }
            val now = System.currentTimeMillis()
            // The target time is never less than 15 minutes ahead. For example, a planned time two
            // hours in the past becomes now plus 15 minutes, giving an initialDelay of 900000 ms.
            val nextRunAt = (
                settings.nextPlannedRunAtMillis
                    ?: AlneMexAutoBackupSettingsStore.nextRunAfter(
                        nowMillis = now,
                        intervalHours = settings.normalizedIntervalHours
                    )
                ).coerceAtLeast(now + TimeUnit.MINUTES.toMillis(15))
            val initialDelay = (nextRunAt - now).coerceAtLeast(0L)

            val request = PeriodicWorkRequestBuilder<AlneMexAutoBackupWorker>(
                settings.normalizedIntervalHours,
                TimeUnit.HOURS
            )
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setNextScheduleTimeOverride(nextRunAt)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.MINUTES
                )
                .build()

            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                uniqueWorkName,
                if (replaceExisting) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            // Rescheduling the main job makes any pending change-triggered work redundant, so it
            // is dropped each time.
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(changeUniqueWorkName)
        }

        /**
         * Returns without side effects unless the raw enabled flag is set and changes are pending.
         * Otherwise it drops the change work and schedules through scheduleIfEnabled, which keeps
         * an existing planned time.
         */
        fun scheduleAfterRelevantChange(context: Context) {
            val applicationContext = context.applicationContext
            val settingsStore = AlneMexAutoBackupSettingsStore(applicationContext)
            if (!settingsStore.isEnabledRaw ||
                !AlneMexAutoBackupChangeStateStore(applicationContext).load().hasPendingChanges
            ) {
                return
            }
            WorkManager.getInstance(applicationContext).cancelUniqueWork(changeUniqueWorkName)
            scheduleIfEnabled(applicationContext)
        }

        fun schedulePendingRelevantChangeIfEnabled(context: Context) {
            val applicationContext = context.applicationContext
            // Unlike scheduleAfterRelevantChange, the change work is cancelled before the checks,
            // so it is gone even when the function returns early.
            WorkManager.getInstance(applicationContext).cancelUniqueWork(changeUniqueWorkName)
            if (!AlneMexAutoBackupSettingsStore(applicationContext).isEnabledRaw ||
                !AlneMexAutoBackupChangeStateStore(applicationContext).load().hasPendingChanges
            ) {
                return
            }

            scheduleIfEnabled(applicationContext)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).apply {
                cancelUniqueWork(uniqueWorkName)
                cancelUniqueWork(changeUniqueWorkName)
            }
        }

        /**
         * Diagnostics are written at WARN level, and only cancellation is allowed to escape.
         */
        private suspend fun logDiagnostic(context: Context, event: String, details: String) {
            try {
                DiagnosticLogRepository(AlneMexDatabaseProvider.get(context.applicationContext))
                    .log(level = "WARN", category = "backup", event = event, details = details)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                // Diagnostics are best effort.
            }
        }
    }
}
