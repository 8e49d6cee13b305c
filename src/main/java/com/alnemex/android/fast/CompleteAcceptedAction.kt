/*
 * Completes the outbox claim for an accepted request only when the entry rebuilt from that request
 * matches the handle's managed claim. A true result from completeAccepted schedules a retry for
 * the same owner authority.
 */
package com.alnemex.android.fast

internal class CompleteAcceptedAction(
    private val request: FastPushWakeRequest,
    private val handle: FastReceiptRetryHandle,
    private val outbox: FastReceiptRetryOutbox,
) {
    suspend fun execute() {
        val attempted = PendingFastReceiptRetry.fromRequest(request, handle.ownerAuthority) ?: return
        if (handle.entryKey != attempted.key || !handle.claimManaged) return
        val claim = handle.attemptClaim ?: return
        if (outbox.completeAccepted(claim)) {
            outbox.scheduleRetry(outbox.appContext, handle.ownerAuthority)
        }
    }
}
