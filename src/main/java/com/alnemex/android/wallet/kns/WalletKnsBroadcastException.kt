/*
 * Unchecked exception carrying a broadcast failure record and an optional cause.
 */
package com.alnemex.android.wallet.kns

class WalletKnsBroadcastException(
    val failure: WalletKnsBroadcastFailure,
    cause: Throwable? = null,
) : RuntimeException(cause)
