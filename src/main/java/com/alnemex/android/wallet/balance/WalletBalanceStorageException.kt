/*
 * Signals a failed cache storage operation. Every instance reports LocalStorage as its failure
 * class, whatever the message or cause.
 */
package com.alnemex.android.wallet.balance

class WalletBalanceStorageException(
    message: String = "Wallet balance cache storage failed",
    cause: Throwable? = null
) : IllegalStateException(message, cause) {
    val failureClass: WalletBalanceFailureClass = WalletBalanceFailureClass.LocalStorage
}
