/*
 * Exception raised by the activation store. It carries the failure kind, names that kind in its
 * message and keeps an optional cause.
 */
package com.alnemex.android.wallet

class WalletV2ExperimentalActivationStoreException internal constructor(
    val failure: WalletV2ExperimentalActivationStoreFailure,
    cause: Throwable? = null,
) : IllegalStateException(
    "Wallet V2 experimental activation store failed: $failure",
    cause,
)
