/*
 * Suspend CoroutineScope lambda, identical in body to PeerLockedCompleteAccepted, returning
 * outbox.completeAccepted(claim) for the captured outbox and claim.
 */
package com.alnemex.android.push

import kotlinx.coroutines.CoroutineScope

private class PeerLockedCompleteAcceptedFallback(
    private val outbox: AlneMexDirectReceiptRetryOutbox,
    private val claim: DirectReceiptAttemptClaim,
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun CoroutineScope.invoke(): Boolean = outbox.completeAccepted(claim)
}
