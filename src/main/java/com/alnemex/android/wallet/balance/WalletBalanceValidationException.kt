/*
 * Argument error that also carries the balance failure class behind it.
 */
package com.alnemex.android.wallet.balance

class WalletBalanceValidationException(
    val failureClass: WalletBalanceFailureClass,
    message: String,
) : IllegalArgumentException(message)
