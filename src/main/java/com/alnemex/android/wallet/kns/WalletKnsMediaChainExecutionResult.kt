/*
 * Identifiers of a finished chain run for one upload journal; toString hides all three values.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaChainExecutionResult(
    val uploadJournalHandle: String,
    val commitTransactionId: String,
    val revealTransactionId: String,
) {
    override fun toString(): String = "WalletKnsMediaChainExecutionResult(value=[redacted])"
}
