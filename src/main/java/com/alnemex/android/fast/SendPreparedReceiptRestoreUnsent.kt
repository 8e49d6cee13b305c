package com.alnemex.android.fast

class SendPreparedReceiptRestoreUnsent(private val fruc: FastReceiptUseCase, private val handle: FastReceiptRetryHandle) {
    /**
     * The Boolean comes straight from restoreUnsentAttempt for this handle.
     */
    suspend operator fun invoke(): Boolean = fruc.retryStore.restoreUnsentAttempt(handle)
}
