/*
 * Resume object for sendPreparedReceiptPeerLocked that keeps the resumed result and a label for
 * the suspended call.
 */
package com.alnemex.android.fast

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class SendPreparedReceiptPeerLockedContinuation(
    completion: Continuation<Unit>?,
    private val receiptUseCase: FastReceiptUseCase,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // The three nulls fill the argument positions, and this object is passed as the
        // continuation.
        return receiptUseCase.sendPreparedReceiptPeerLocked(null, null, null, this)
    }
}
