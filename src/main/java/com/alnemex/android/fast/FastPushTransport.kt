/*
 * Abstracts sending a wake request and reporting its result.
 */
package com.alnemex.android.fast

interface FastPushTransport {
    suspend fun sendWake(request: FastPushWakeRequest): FastPushSendResult

    suspend fun sendWake(
        request: FastPushWakeRequest,
        onTransportStarted: suspend () -> Unit,
    ): FastPushSendResult {
        // The callback must finish first; if it throws, the single-argument sendWake is never
        // called.
        onTransportStarted()
        return sendWake(request)
    }
}
