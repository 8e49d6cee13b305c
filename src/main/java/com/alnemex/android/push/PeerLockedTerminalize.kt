/*
 * Suspend CoroutineScope lambda terminalizing the outbox route for the attempt's owner authority
 * and peer address, returning terminalizePeerRoute's Int.
 */
package com.alnemex.android.push

import kotlinx.coroutines.CoroutineScope

private class PeerLockedTerminalize(
    private val outbox: AlneMexDirectReceiptRetryOutbox,
    private val attempted: PendingDirectReceiptRetry,
) : suspend CoroutineScope.() -> Int {
    override suspend fun CoroutineScope.invoke(): Int =
        outbox.terminalizePeerRoute(attempted.ownerAuthority, attempted.peerAddress)
}
