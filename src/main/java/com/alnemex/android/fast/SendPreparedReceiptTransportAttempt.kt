/*
 * Runs the final checks before a receipt goes out and, once admission passes, claims the attempt's
 * lease. It reports success through the caller's shared transportStarted flag. Each failed check
 * throws instead of returning, so the flag is true only when transport really began.
 */
package com.alnemex.android.fast

import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import kotlin.jvm.internal.Ref

class SendPreparedReceiptTransportAttempt(private val receiptUseCase: FastReceiptUseCase, private val pin: FastObservedReadOperationPin, private val request: FastPushWakeRequest, private val handle: FastReceiptRetryHandle, private val transportStarted: Ref.BooleanRef) {
    suspend operator fun invoke() {
        // Revalidate the gates right before transport.
        if (!receiptUseCase.retryStore.refreshOutboundAllowed()) throw IllegalStateException("Fast receipt push gate closed before transport")
        if (!pin.isCurrent()) throw IllegalStateException("Fast receipt wallet authority changed before transport")
        // When admission is refused, a revoked admission raises its own exception, and anything
        // else is treated as deferred.
        if (receiptUseCase.retryStore.finalAdmissionAllowed(request, handle)) {
            if (!receiptUseCase.retryStore.markTransportStarted(handle)) throw IllegalStateException("Fast receipt attempt lease is no longer current")
            // This is set only after markTransportStarted succeeds, so a lost lease never leaves
            // the flag true.
            transportStarted.element = true
        }
        else if (receiptUseCase.retryStore.authoritativeAdmissionRevoked(handle)) throw AlneMexDirectAuxiliaryAdmissionRevokedException()
        else throw FastReceiptUseCaseAdmissionDeferredException()
    }
}
