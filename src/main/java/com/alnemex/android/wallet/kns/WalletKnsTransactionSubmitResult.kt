package com.alnemex.android.wallet.kns

/**
 * transactionId is nullable, so acceptance evidence can arrive without an id.
 */
internal data class WalletKnsTransactionSubmitResult(
    val transactionId: String?,
    val acceptanceEvidence: WalletKnsAcceptanceEvidence,
)
