/*
 * Holds at most one pending activity result as a CompletableDeferred that a caller can await.
 * begin opens the slot, and complete, failLaunch or dispose close it and resolve the deferred.
 * cancelCaller only marks the waiting caller as gone, so a later successful complete still
 * resolves to false.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CompletableDeferred

class WalletKnsActivityResultGate {
    data class PendingResult(
        val deferred: CompletableDeferred<Boolean>,
        var callerCancelled: Boolean = false,
    )

    private var pendingResult: PendingResult? = null

    val hasPendingResult: Boolean
        get() = pendingResult != null

    fun begin(): PendingResult? {
        // A second begin while a result is still open returns null rather than replacing the
        // first.
        if (pendingResult != null) return null
        return PendingResult(CompletableDeferred()).also { pendingResult = it }
    }

    fun cancelCaller(pending: PendingResult) {
        if (pendingResult === pending) pending.callerCancelled = true
    }

    fun complete(succeeded: Boolean) {
        val pending = pendingResult ?: return
        pendingResult = null
        // A caller that stopped waiting is never reported as a success.
        pending.deferred.complete(succeeded && !pending.callerCancelled)
    }

    fun failLaunch(pending: PendingResult) {
        if (pendingResult === pending) {
            pendingResult = null
            pending.deferred.complete(false)
        }
    }

    fun dispose() {
        pendingResult?.deferred?.complete(false)
        pendingResult = null
    }
}
