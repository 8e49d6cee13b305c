/*
 * A balance source failure tagged with its class; it extends IOException.
 */
package com.alnemex.android.wallet.balance

import java.io.IOException

class WalletBalanceSourceException(
    val failureClass: WalletBalanceFailureClass,
    message: String,
) : IOException(message)
