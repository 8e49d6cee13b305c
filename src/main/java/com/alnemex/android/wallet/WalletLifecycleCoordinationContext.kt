/*
 * Coroutine context element that carries a set of guard runtimes, so code running under it can ask
 * whether a runtime is one of them; owns compares by identity (===), so an equal but separate
 * instance does not match.
 */
package com.alnemex.android.wallet

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class WalletLifecycleCoordinationContext(
    val owners: Set<WalletGuardRuntime>
) : AbstractCoroutineContextElement(Key) {
    fun owns(runtime: WalletGuardRuntime): Boolean = owners.any { it === runtime }

    companion object Key : CoroutineContext.Key<WalletLifecycleCoordinationContext>
}
