/*
 * Installs, once per process, a Room invalidation observer and a snapshot fingerprint tracker that
 * turn writes to backup-relevant tables into a bumped change revision and a scheduled auto-backup.
 * install checks the enabled setting and sets installStarted under installLock. It then builds
 * everything on an IO coroutine, re-checking the setting at each stage and undoing its own work if
 * backup was disabled or uninstall ran meanwhile. The retained fields let uninstall close the
 * tracker and remove the observer, and clearing installStarted lets a later install run again.
 */
package com.alnemex.android.backup

import android.content.Context
import android.util.Log
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AlneMexAutoBackupChangeObserver {
    private const val tag = "AlneMexBackupChanges"

    private val installLock = Any()

    @Volatile
    private var installStarted = false

    private var retainedObserver: InvalidationTracker.Observer? = null
    private var retainedDatabase: RoomDatabase? = null
    private var retainedSnapshotTracker: AlneMexAutoBackupSnapshotFingerprintTracker? = null

    private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun install(context: Context) {
        val appContext = context.applicationContext
        if (!AlneMexAutoBackupSettingsStore(appContext).isEnabledRaw) return

        synchronized(installLock) {
            // A second call returns here until uninstall or an aborted install clears the flag, so
            // at most one install proceeds at a time.
            if (installStarted) return
            installStarted = true
        }

        installScope.launch {
            try {
                val settings = AlneMexAutoBackupSettingsStore(appContext)
                // The setting may have changed before the coroutine ran; clearing the flag lets a
                // later install try again.
                if (!settings.isEnabledRaw) {
                    synchronized(installLock) { installStarted = false }
                    return@launch
                }

                val changeState = AlneMexAutoBackupChangeStateStore(appContext)
                // On the very first tracking the revision is bumped, e.g. 0/0 becomes 1/0, so
                // existing data counts as not yet backed up.
                val initialMark = changeState.initializeTracking()
                val database = AlneMexDatabaseProvider.get(appContext)
                val snapshotTracker = AlneMexAutoBackupSnapshotFingerprintTracker(
                    context = appContext,
                    database = database,
                    scope = installScope,
                    onCanonicalChange = {
                        if (!settings.isEnabledRaw) {
                            false
                        } else {
                            // Uses the synchronous commit, which throws if the write fails; a
                            // worker is scheduled only when this change moved the state from
                            // nothing pending to pending.
                            if (changeState.markRelevantDataChangedDurably().becamePending) {
                                AlneMexAutoBackupWorker.scheduleAfterRelevantChange(appContext)
                            }
                            true
                        }
                    },
                )
                val observer = object : InvalidationTracker.Observer(
                    AlneMexAutoBackupObservedTables.durableUserState.toTypedArray(),
                ) {
                    override fun onInvalidated(tables: Set<String>) {
                        if (!settings.isEnabledRaw) return

                        // Names are trimmed and lowercased before any matching, so a differently
                        // cased or padded name still matches.
                        val normalizedTables = tables
                            .map { table -> table.trim().lowercase() }
                            .toSet()
                        if ("state_snapshots" in normalizedTables) {
                            snapshotTracker.requestReconcile()
                        }
                        val attributed = AlneMexAutoBackupObservedTables.attributedDurableChanges(
                            tables = normalizedTables,
                        )
                        // Only the first change after a backup schedules work; later changes just
                        // bump the revision while it stays pending.
                        if (attributed.isNotEmpty() && changeState.markRelevantDataChanged().becamePending) {
                            AlneMexAutoBackupWorker.scheduleAfterRelevantChange(appContext)
                        }
                    }
                }
                if (!settings.isEnabledRaw) {
                    snapshotTracker.close()
                    synchronized(installLock) { installStarted = false }
                    return@launch
                }
                database.invalidationTracker.addObserver(observer)
                // Keep the observer only if no uninstall or disable happened meanwhile.
                val retained = synchronized(installLock) {
                    if (!installStarted || !settings.isEnabledRaw) {
                        false
                    } else {
                        retainedObserver = observer
                        retainedDatabase = database
                        retainedSnapshotTracker = snapshotTracker
                        true
                    }
                }
                // An uninstall during setup found null retained fields and removed nothing, so
                // this path removes the observer and closes the tracker itself.
                if (!retained) {
                    database.invalidationTracker.removeObserver(observer)
                    snapshotTracker.close()
                    return@launch
                }
                if (initialMark.becamePending) {
                    AlneMexAutoBackupWorker.scheduleAfterRelevantChange(appContext)
                } else {
                    AlneMexAutoBackupWorker.schedulePendingRelevantChangeIfEnabled(appContext)
                }

                // If the first direct reconcile fails, it is handed to requestReconcile instead of
                // aborting the install.
                runCatching { snapshotTracker.reconcileNow() }
                    .onFailure { error ->
                        Log.w(tag, "Initial canonical snapshot fingerprint failed.", error)
                        snapshotTracker.requestReconcile()
                    }
            } catch (error: Throwable) {
                // Any failure tears down whatever was retained and resets installStarted through
                // uninstall, so install can be called again.
                uninstall()
                Log.w(tag, "Relevant backup change observer could not be installed.", error)
            }
        }
    }

    /**
     * Retained references are taken and cleared under the lock, then closed and removed outside
     * it; a failing removeObserver is ignored.
     */
    fun uninstall() {
        val observer: InvalidationTracker.Observer?
        val database: RoomDatabase?
        val snapshotTracker: AlneMexAutoBackupSnapshotFingerprintTracker?
        synchronized(installLock) {
            observer = retainedObserver
            database = retainedDatabase
            snapshotTracker = retainedSnapshotTracker
            retainedObserver = null
            retainedDatabase = null
            retainedSnapshotTracker = null
            installStarted = false
        }
        snapshotTracker?.close()
        if (observer != null && database != null) {
            runCatching { database.invalidationTracker.removeObserver(observer) }
        }
    }
}
