/*
 * Pairs a bound plan with its unsigned native private payment transaction.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.NativeUnsignedPrivatePaymentTransaction

data class WalletPrivateSendPreparedTransaction(
    val boundPlan: WalletPrivateSendBoundPlan,
    val unsignedTransaction: NativeUnsignedPrivatePaymentTransaction
)
