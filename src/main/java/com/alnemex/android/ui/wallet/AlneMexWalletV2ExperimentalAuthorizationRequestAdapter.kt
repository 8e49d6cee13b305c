/*
 * Adapts a five-argument function into an AlneMexWalletV2ExperimentalAuthorizationRequest, and
 * authorize passes binding, title, subtitle and both callbacks to it unchanged. The class is
 * private, so callers get one through the internal factory at the end. FunctionAdapter exposes the
 * wrapped function, so equality and hashing follow it.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationPermit
import kotlin.jvm.internal.FunctionAdapter

private class AlneMexWalletV2ExperimentalAuthorizationRequestAdapter(
    private val function:
        Function5<WalletV2ExperimentalAuthorizationBinding, String, String, Function1<String, Unit>, Function1<WalletV2ExperimentalAuthorizationPermit, Unit>, Unit>,
) : AlneMexWalletV2ExperimentalAuthorizationRequest, FunctionAdapter {
    override fun authorize(
        binding: WalletV2ExperimentalAuthorizationBinding,
        title: String,
        subtitle: String,
        onDenied: Function1<String, Unit>,
        onAuthorized: Function1<WalletV2ExperimentalAuthorizationPermit, Unit>,
    ): Unit = function.invoke(binding, title, subtitle, onDenied, onAuthorized)

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two requests are equal only when the other also implements FunctionAdapter and its delegate
     * is equal, so two adapters over the same function instance match.
     */
    override fun equals(other: Any?): Boolean =
        other is AlneMexWalletV2ExperimentalAuthorizationRequest && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}

internal fun alnemexWalletV2ExperimentalAuthorizationRequest(
    function: Function5<WalletV2ExperimentalAuthorizationBinding, String, String, Function1<String, Unit>, Function1<WalletV2ExperimentalAuthorizationPermit, Unit>, Unit>,
): AlneMexWalletV2ExperimentalAuthorizationRequest = AlneMexWalletV2ExperimentalAuthorizationRequestAdapter(function)
