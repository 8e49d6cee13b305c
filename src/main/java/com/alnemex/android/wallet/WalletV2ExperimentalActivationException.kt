/*
 * An IllegalArgumentException carrying a failure reason, which also appears in its message.
 */
package com.alnemex.android.wallet

class WalletV2ExperimentalActivationException(
    val failure: WalletV2ExperimentalActivationFailure,
) : IllegalArgumentException("Wallet V2 experimental activation rejected: $failure")
