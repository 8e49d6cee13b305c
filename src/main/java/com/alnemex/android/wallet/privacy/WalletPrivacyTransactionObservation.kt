/*
 * Immutable record of one transaction's input, change and internal-transfer addresses under a
 * wallet root, together with its observation time.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyTransactionObservation(
    val walletRootId: String,
    val transactionId: String,
    val inputAddresses: List<String>,
    val knownChangeAddresses: List<String>,
    val internalTransferAddresses: List<String>,
    val observedAtMillis: Long,
)
