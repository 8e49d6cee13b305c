/*
 * Stores a transaction's fingerprint under a wallet root, plus its observation time.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyObservationEntity(
    val walletRootId: String,
    val transactionId: String,
    val fingerprint: String,
    val observedAtMillis: Long,
)
