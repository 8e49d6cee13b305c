/*
 * Adapts the coordinator transport's sendWake to a two-argument suspend function, for sending a
 * prepared wake request.
 */
package com.alnemex.android.fast

private class FastLocalFinalizationCoordinatorSendPreparedTransport2(
    private val coordinator: FastLocalFinalizationCoordinator,
) : suspend (FastPushWakeRequest, suspend () -> Unit) -> FastPushSendResult {
    /**
     * The checkNotInterrupted callback is handed to sendWake as is.
     */
    override suspend fun invoke(
        request: FastPushWakeRequest,
        checkNotInterrupted: suspend () -> Unit,
    ): FastPushSendResult = coordinator.transport.sendWake(
        request,
        checkNotInterrupted,
    )
}
