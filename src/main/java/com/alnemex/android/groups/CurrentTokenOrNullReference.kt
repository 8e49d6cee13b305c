/*
 * Binds currentTokenOrNull of a given AlneMexFcmTokenRuntime as a callable reference, so it can be
 * passed where a suspending token supplier is expected.
 */
package com.alnemex.android.groups

import com.alnemex.android.push.AlneMexFcmTokenRuntime

internal class CurrentTokenOrNullReference(receiver: Any) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        AlneMexFcmTokenRuntime::class.java,
        "currentTokenOrNull",
        "currentTokenOrNull(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0
    ) {
    /**
     * The arity of 1 above counts the continuation parameter shown in the signature string, and
     * the result may be null.
     */
    suspend operator fun invoke(): String? = (receiver as AlneMexFcmTokenRuntime).currentTokenOrNull()
}
