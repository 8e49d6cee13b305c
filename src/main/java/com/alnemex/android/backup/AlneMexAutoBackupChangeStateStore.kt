/*
 * Persists the auto-backup change revision and the revision last backed up in private
 * SharedPreferences. Every method loads, updates and writes under one lock shared by all
 * instances, so concurrent increments never interleave. The mark methods report becamePending when
 * a change moves the state from nothing pending to pending.
 */
package com.alnemex.android.backup

import android.content.Context
import android.content.SharedPreferences

internal class AlneMexAutoBackupChangeStateStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun load(): AlneMexAutoBackupChangeState =
        synchronized(lock) { loadLocked() }

    /**
     * Only bumps the revision when the initialized flag is absent, e.g. fresh prefs 0/0 become 1/0
     * with becamePending true; afterwards it just reports the stored state.
     */
    fun initializeTracking(): AlneMexAutoBackupChangeMark =
        synchronized(lock) {
            val previous = loadLocked()
            if (prefs.getBoolean(keyInitialized, false)) {
                AlneMexAutoBackupChangeMark(state = previous, becamePending = false)
            } else {
                val state = previous.nextRevision()
                commitLocked(state, initialized = true)
                AlneMexAutoBackupChangeMark(state = state, becamePending = !previous.hasPendingChanges)
            }
        }

    fun markRelevantDataChanged(): AlneMexAutoBackupChangeMark =
        synchronized(lock) {
            val previous = loadLocked()
            val state = previous.nextRevision()
            commitLocked(state, initialized = true)
            AlneMexAutoBackupChangeMark(state = state, becamePending = !previous.hasPendingChanges)
        }

    /**
     * Same as markRelevantDataChanged but commits synchronously, throwing IllegalStateException
     * instead of returning if the write fails.
     */
    fun markRelevantDataChangedDurably(): AlneMexAutoBackupChangeMark =
        synchronized(lock) {
            val previous = loadLocked()
            val state = previous.nextRevision()
            commitLocked(state, initialized = true, synchronous = true)
            AlneMexAutoBackupChangeMark(state = state, becamePending = !previous.hasPendingChanges)
        }

    fun markBackedUpThrough(capturedRevision: Long): AlneMexAutoBackupChangeState =
        synchronized(lock) {
            val current = loadLocked()
            // The captured revision is clamped and backedUpRevision never moves back: with
            // revision 5 and backed-up 2, capturing 7 stores 5, capturing 1 keeps 2.
            val candidate = capturedRevision.coerceIn(0L, current.revision)
            val state = current.copy(backedUpRevision = maxOf(current.backedUpRevision, candidate))
            commitLocked(state, initialized = true)
            state
        }

    /**
     * Negative stored values read as 0, and a backed-up revision above the revision is lowered to
     * it, keeping backedUpRevision <= revision.
     */
    private fun loadLocked(): AlneMexAutoBackupChangeState {
        val state = AlneMexAutoBackupChangeState(
            revision = prefs.getLong(keyRevision, 0L).coerceAtLeast(0L),
            backedUpRevision = prefs.getLong(keyBackedUpRevision, 0L).coerceAtLeast(0L),
        )
        return if (state.backedUpRevision <= state.revision) {
            state
        } else {
            state.copy(backedUpRevision = state.revision)
        }
    }

    // On overflow the revision wraps to 1 with nothing backed up, so the change stays pending.
    private fun AlneMexAutoBackupChangeState.nextRevision(): AlneMexAutoBackupChangeState {
        if (revision < Long.MAX_VALUE) {
            return copy(revision = revision + 1L)
        }
        return AlneMexAutoBackupChangeState(
            revision = 1L,
            backedUpRevision = 0L,
        )
    }

    private fun commitLocked(
        state: AlneMexAutoBackupChangeState,
        initialized: Boolean,
        synchronous: Boolean = false,
    ) {
        // All three keys are written together, so the initialized flag is set on every commit.
        val editor = prefs.edit()
            .putBoolean(keyInitialized, initialized)
            .putLong(keyRevision, state.revision)
            .putLong(keyBackedUpRevision, state.backedUpRevision)
        if (synchronous) {
            check(editor.commit()) { "Auto-backup change revision could not be persisted." }
        } else {
            editor.apply()
        }
    }

    companion object {
        const val prefsName = "alnemex_auto_backup_change_state_v1"
        private const val keyInitialized = "initialized"
        private const val keyRevision = "revision"
        private const val keyBackedUpRevision = "backed_up_revision"

        /**
         * Held by the companion so separate store instances in one process share the same lock.
         */
        private val lock = Any()
    }
}
