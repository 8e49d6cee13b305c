/*
 * Deferred call that asks the retry store to restore handle's unsent attempt.
 */
package com.alnemex.android.fast

class SendPreparedReceiptRestoreUnsent(private val receiptUseCase: FastReceiptUseCase, private val handle: FastReceiptRetryHandle) {
    suspend operator fun invoke(): Boolean = receiptUseCase.retryStore.restoreUnsentAttempt(handle)
}
