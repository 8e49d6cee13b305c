package com.alnemex.android.fast

class SendPreparedReceiptPeerLockedFinishAmbiguity(private val fruc: FastReceiptUseCase, private val handle: FastReceiptRetryHandle) {
    /**
     * Returns the retry store's Boolean unchanged, the same call as the result-path variant.
     */
    suspend operator fun invoke(): Boolean = fruc.retryStore.finishRetryableTransportAmbiguity(handle)
}
