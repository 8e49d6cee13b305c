/*
 * Runs the settlement callback at most once and the delete callback at most once, and deletes only
 * after settlement has finished, a delete was requested and the output was not retained.
 * requestDelete and engineSettled may arrive in either order, and whichever call completes those
 * conditions triggers the delete. All flags change under one lock, but both callbacks run after
 * the lock is released, so no callback runs while it is held.
 */
package com.alnemex.android.ui.wallet

/** Deletes a temporary transcode file only after the engine has settled, unless the output was retained. */
class ChatVideoOutputCleanupCoordinator(
    private val onEngineSettled: () -> Unit,
    private val onDeleteAfterSettlement: () -> Unit,
) {
    private val lock = Any()
    private var deleteRequested = false
    private var deleteStarted = false
    private var settled = false
    private var settling = false
    private var retained = false

    /** Keeps the completed output from being deleted; fails if deletion already started. */
    fun retainCompletedOutput() {
        synchronized(lock) {
            check(!deleteStarted) { "Output deletion already started." }
            retained = true
        }
    }

    fun requestDelete() {
        val mayDelete = synchronized(lock) {
            deleteRequested = true
            claimDeletionLocked()
        }
        if (mayDelete) onDeleteAfterSettlement()
    }

    fun engineSettled() {
        val shouldSettle = synchronized(lock) {
            if (settled || settling) {
                false
            } else {
                settling = true
                true
            }
        }
        if (!shouldSettle) return

        // A failing settlement callback still marks the engine settled, so a pending delete can go
        // ahead; the exception is rethrown after that.
        val settlementFailure = runCatching { onEngineSettled() }.exceptionOrNull()
        val mayDelete = synchronized(lock) {
            settling = false
            settled = true
            claimDeletionLocked()
        }
        if (mayDelete) onDeleteAfterSettlement()
        settlementFailure?.let { throw it }
    }

    private fun claimDeletionLocked(): Boolean {
        if (settling || !settled || retained || !deleteRequested || deleteStarted) return false
        deleteStarted = true
        return true
    }
}
