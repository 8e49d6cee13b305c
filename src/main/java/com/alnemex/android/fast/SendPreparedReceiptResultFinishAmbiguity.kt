package com.alnemex.android.fast

class SendPreparedReceiptResultFinishAmbiguity(private val fruc: FastReceiptUseCase, private val handle: FastReceiptRetryHandle) {
    /**
     * Returns the retry store's Boolean unchanged, the same call as the peer-locked variant.
     */
    suspend operator fun invoke(): Boolean = fruc.retryStore.finishRetryableTransportAmbiguity(handle)
}
