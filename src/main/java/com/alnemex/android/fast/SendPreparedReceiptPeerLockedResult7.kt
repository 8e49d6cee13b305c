/*
 * Callable that completes the attempt when the send error is a terminal payload failure, and
 * otherwise marks it as a retryable transport ambiguity.
 */
package com.alnemex.android.fast

private class SendPreparedReceiptPeerLockedResult7(
    private val error: Throwable,
    private val useCase: FastReceiptUseCase,
    private val request: FastPushWakeRequest,
    private val retryHandle: FastReceiptRetryHandle
) {
    
        suspend operator fun invoke() = 
          if (error.isTerminalFastPushPayloadFailure()) {
            useCase.retryStore.completeAccepted(request, retryHandle)
          } else {
            useCase.retryStore.finishRetryableTransportAmbiguity(retryHandle)
          }
        
}
