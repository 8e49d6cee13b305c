/*
 * Deferred action that reports the attempt for this request and handle to the retry store as
 * accepted.
 */
package com.alnemex.android.fast

class SendPreparedReceiptCompleteAccepted(private val receiptUseCase: FastReceiptUseCase, private val request: FastPushWakeRequest, private val handle: FastReceiptRetryHandle) {
    suspend operator fun invoke() {
        receiptUseCase.retryStore.completeAccepted(request, handle)
    }
}
