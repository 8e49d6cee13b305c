/*
 * Implements a one-argument suspend function by hand on top of the standard library's
 * SuspendLambda, which is why the visibility warnings are suppressed. Each invoke builds a fresh
 * instance through create and runs its body straight away with a successful Unit result. The body
 * does no work and never suspends: it only rethrows a failed result and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.alnemex.android.wallet

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class WalletV2AdvancedBackupCoordinatorBlock(
    completion: Continuation<Unit>?,
) : SuspendLambda(1, completion as Continuation<Any?>?), Function1<Continuation<Unit>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // label is only ever 0 here, so this guard passes for every call that comes through
        // invoke.
        check(label == 0) { "call to 'resume' before 'invoke' with coroutine" }
        // Rethrows the exception carried by a failed result; a success value is discarded.
        result.getOrThrow()
        return Unit
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        WalletV2AdvancedBackupCoordinatorBlock(completion as Continuation<Unit>)

    override fun invoke(completion: Continuation<Unit>): Any? {
        // Runs on a new instance so each invocation has its own continuation state.
        val continuation = create(completion) as WalletV2AdvancedBackupCoordinatorBlock
        return continuation.invokeSuspend(Result.success(Unit))
    }
}
