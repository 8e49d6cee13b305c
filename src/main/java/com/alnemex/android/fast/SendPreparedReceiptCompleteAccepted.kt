package com.alnemex.android.fast

class SendPreparedReceiptCompleteAccepted(private val fruc: FastReceiptUseCase, private val request: FastPushWakeRequest, private val handle: FastReceiptRetryHandle) {
    suspend operator fun invoke() {
        // Only the retry store records acceptance; no result reaches the caller.
        fruc.retryStore.completeAccepted(request, handle)
    }
}
