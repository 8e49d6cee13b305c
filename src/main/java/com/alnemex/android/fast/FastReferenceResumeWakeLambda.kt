/*
 * Runs the wallet validation first, then passes the wake request and acceptance callback unchanged
 * to the use case's transport. If validation throws, no wake is sent.
 */
package com.alnemex.android.fast

internal class FastReferenceResumeWakeLambda(
    private val validateWalletBeforeMutation: suspend () -> Unit,
    private val useCase: FastReferenceSendUseCase,
) : suspend (FastPushWakeRequest, suspend () -> Unit) -> FastPushSendResult {
    override suspend fun invoke(
        request: FastPushWakeRequest,
        afterWakeAccepted: suspend () -> Unit,
    ): FastPushSendResult {
        validateWalletBeforeMutation()
        return useCase.transport.sendWake(
            request,
            afterWakeAccepted,
        )
    }
}
