/*
 * Rolls back a staged entry whose transport never started. Under the shared outbox lock it
 * restores the prior entry, or removes the entry when there was none, and then saves the list. It
 * returns true only when that rollback was saved.
 */
package com.alnemex.android.fast

internal class DiscardUnsentStageAction(
    private val handle: FastReceiptRetryHandle,
    private val outbox: FastReceiptRetryOutbox,
) {
    suspend fun execute(): Boolean {
        if (!handle.claimManaged) return false
        synchronized(FastReceiptRetryOutbox.lock) {
            val entries = outbox.loadLocked()
            val index = entries.indexOfFirst { it.key == handle.entryKey }
            if (index < 0) return false
            val current = entries[index]
            val attempted = handle.attemptClaim?.attempted ?: handle.stagedEntry
            // Any change since staging, or a recorded transport start, leaves the list untouched.
            if (attempted == null || current != attempted || current.transportStartedAtMillis != null) return false
            val updated = entries.toMutableList()
            if (handle.priorEntry == null) {
                updated.removeAt(index)
            } else {
                updated[index] = handle.priorEntry
            }
            outbox.saveLocked(updated)
            return true
        }
    }
}
