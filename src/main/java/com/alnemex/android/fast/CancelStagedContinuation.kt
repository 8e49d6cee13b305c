/*
 * Resume object for cancelStaged that stores the incoming result and calls cancelStaged again with
 * itself as the continuation.
 */
package com.alnemex.android.fast

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class CancelStagedContinuation(
    completion: Continuation<Unit>?,
    private val receiptUseCase: FastReceiptUseCase,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The OR keeps the low bits of label and adds only the sign bit.
        label = label or Int.MIN_VALUE
        return receiptUseCase.cancelStaged(null, this)
    }
}
