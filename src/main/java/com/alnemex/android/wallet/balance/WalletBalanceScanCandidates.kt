/*
 * Throws a SourceInconsistent validation exception with the given message and never returns.
 */
package com.alnemex.android.wallet.balance

internal fun inconsistent(message: String): Nothing {
    throw WalletBalanceValidationException(
        WalletBalanceFailureClass.SourceInconsistent,
        message
    )
}
