package com.alnemex.android.backup

import android.content.Context

object AlneMexVisualBackupChangeNotifier {
    /**
     * Marks relevant data as changed and schedules an automatic backup when
     * the change became pending. Returns the new change revision.
     */
    fun markChanged(context: Context): Long {
        val appContext = context.applicationContext
        val marked = AlneMexAutoBackupChangeStateStore(appContext).markRelevantDataChangedDurably()
        // Scheduling only on the transition to pending avoids enqueueing work again for every
        // change made while one is already owed.
        if (marked.becamePending) {
            AlneMexAutoBackupWorker.scheduleAfterRelevantChange(appContext)
        }
        return marked.state.revision
    }

    /**
     * Returns whether a caller-captured revision has been backed up.
     */
    fun isBackedUpThrough(context: Context, revision: Long): Boolean {
        // A zero or negative revision never counts as backed up.
        if (revision <= 0L) return false
        val state = AlneMexAutoBackupChangeStateStore(context.applicationContext).load()
        return state.backedUpRevision >= revision
    }
}
