/*
 * Callable that retires a revoked admission for one retry handle and returns the store's result.
 */
package com.alnemex.android.fast

private class SendPreparedReceiptPeerLockedResult6(
    private val useCase: FastReceiptUseCase,
    private val retryHandle: FastReceiptRetryHandle
) {
    suspend operator fun invoke(): Boolean =
        useCase.retryStore.retireRevokedAdmission(retryHandle)
}
