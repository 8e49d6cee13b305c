/*
 * Suspend CoroutineScope lambda capturing an outbox and claim; invoking it returns the Boolean
 * from outbox.completeAccepted(claim).
 */
package com.alnemex.android.push

import kotlinx.coroutines.CoroutineScope

private class PeerLockedCompleteAccepted(
    private val outbox: AlneMexDirectReceiptRetryOutbox,
    private val claim: DirectReceiptAttemptClaim,
) : suspend CoroutineScope.() -> Boolean {
    override suspend fun CoroutineScope.invoke(): Boolean = outbox.completeAccepted(claim)
}
