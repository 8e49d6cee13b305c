/*
 * Suspending contract with two calls: fetching pending wakes for a request, and acknowledging a
 * wake with a typed result.
 */
package com.alnemex.android.fast

interface FastPushPendingTransport {
    suspend fun pendingWakes(request: FastPushPendingRequest): List<FastPushPendingWake>
    suspend fun ackWake(request: FastPushAckRequest): FastPushAckResult
}
