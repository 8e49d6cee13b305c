/*
 * Turns a staged entry that was waiting for a local read into a ready entry and tries to claim it.
 * The load, replace, save and claim all run under the shared outbox lock, so they work on one
 * consistent list. When no attempt can be claimed, a retry is scheduled.
 */
package com.alnemex.android.fast

internal class ConfirmLocalReadAction(
    private val handle: FastReceiptRetryHandle,
    private val outbox: FastReceiptRetryOutbox,
) {
    suspend fun execute(): FastReceiptRetryHandle? {
        // Unmanaged handles pass through unchanged. A managed handle with no staged entry yields
        // null.
        if (!handle.claimManaged) return handle
        val staged = handle.stagedEntry ?: return null
        // An entry that is already ready is returned with dispatch turned off.
        if (!staged.awaitingLocalRead) return handle.copy(shouldDispatch = false)
        val confirmed = synchronized(FastReceiptRetryOutbox.lock) {
            val entries = outbox.loadLocked()
            val index = entries.indexOfFirst { it.key == handle.entryKey }
            // Only promote the entry if it is still exactly the one that was staged.
            if (index < 0 || entries[index] != staged) return@synchronized null
            val ready = staged.copy(awaitingLocalRead = false)
            val updated = entries.toMutableList()
            updated[index] = ready
            outbox.saveLocked(updated)
            val attempt = outbox.claimLocked(ready, nowMillis = System.currentTimeMillis())
            FastReceiptRetryHandle(
                ready.ownerAuthority,
                ready.key,
                true,
                attempt,
                handle.priorEntry,
                ready,
                true,
                handle.newlyEnqueued,
                attempt != null,
            )
        } ?: return null
        if (confirmed.attemptClaim == null) {
            outbox.scheduleRetry(outbox.appContext, confirmed.ownerAuthority)
        }
        return confirmed
    }
}
