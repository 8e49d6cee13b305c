/*
 * Calls the wrapped operation and returns its result. The transition argument is ignored.
 */
package com.alnemex.android.wallet

internal class WalletV2ExperimentalRuntimeLifecycleBlock(
    private val operation: suspend () -> Any?,
) {
    suspend operator fun invoke(
        transition: WalletV2ExperimentalRuntimeTransition,
    ): Any? = operation()
}
