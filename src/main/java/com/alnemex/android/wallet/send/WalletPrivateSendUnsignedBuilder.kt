package com.alnemex.android.wallet.send

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeUnsignedPrivatePaymentTransaction

/**
 * A single-method interface, so a lambda can stand in for the native builder.
 */
fun interface WalletPrivateSendUnsignedBuilder {
    fun build(
        request: WalletPrivateSendUnsignedBuildRequest,
    ): NativeUnsignedPrivatePaymentTransaction

    companion object {
        /**
         * Forwards each request field by name to the native call. A field added to the request is
         * dropped unless it is also passed here.
         */
        val Native: WalletPrivateSendUnsignedBuilder =
            WalletPrivateSendUnsignedBuilder { request ->
                NativeAlneMexCore.buildUnsignedPrivatePaymentTransaction(
                    recipientAddress = request.recipientAddress,
                    changeAddress = request.changeAddress,
                    recipientAmountSompi = request.recipientAmountSompi,
                    changeAmountSompi = request.changeAmountSompi,
                    plannedFeeSompi = request.plannedFeeSompi,
                    utxos = request.utxos,
                    feeMultiplier = request.feeMultiplier,
                    feePolicy = request.feePolicy,
                )
            }
    }
}
