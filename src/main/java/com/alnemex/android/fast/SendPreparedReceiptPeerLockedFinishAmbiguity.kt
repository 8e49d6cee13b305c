/*
 * Deferred call that asks the retry store to finish a transport ambiguity for handle.
 */
package com.alnemex.android.fast

class SendPreparedReceiptPeerLockedFinishAmbiguity(private val receiptUseCase: FastReceiptUseCase, private val handle: FastReceiptRetryHandle) {
    suspend operator fun invoke(): Boolean = receiptUseCase.retryStore.finishRetryableTransportAmbiguity(handle)
}
