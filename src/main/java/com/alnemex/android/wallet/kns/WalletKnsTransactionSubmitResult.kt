/*
 * Outcome of a submission: the transaction id, if any, and its acceptance evidence.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsTransactionSubmitResult(
    val transactionId: String?,
    val acceptanceEvidence: WalletKnsAcceptanceEvidence,
)
