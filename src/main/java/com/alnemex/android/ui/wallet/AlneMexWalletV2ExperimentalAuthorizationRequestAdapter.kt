package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import kotlin.jvm.internal.FunctionAdapter

/**
 * Lets a plain five-argument function serve as the authorization request; authorize passes every
 * argument through unchanged.
 */
private class AlneMexWalletV2ExperimentalAuthorizationRequestAdapter(
    private val function:
        Function5<WalletV2ExperimentalAuthorizationBinding, String, String, Function1<ByteArray, Unit>, Function1<ByteArray, Unit>, Unit>,
) : AlneMexWalletV2ExperimentalAuthorizationRequest, FunctionAdapter {
    override fun authorize(
        binding: WalletV2ExperimentalAuthorizationBinding,
        stagedAuthorizationPath: String,
        stagedSignedInvoicePath: String,
        onSuccess: Function1<ByteArray, Unit>,
        onFailure: Function1<ByteArray, Unit>,
    ): Unit = function.invoke(binding, stagedAuthorizationPath, stagedSignedInvoicePath, onSuccess, onFailure)

    override val functionDelegate: Function<*>
        get() = function

    /**
     * Two adapters are equal when their wrapped functions are equal, so equal lambdas compare and
     * hash alike.
     */
    override fun equals(other: Any?): Boolean =
        other is AlneMexWalletV2ExperimentalAuthorizationRequest && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()
}
