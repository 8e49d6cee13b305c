/*
 * Carries the same four fields as the observation entity, as a separate type.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyObservationRecord(
    val walletRootId: String,
    val transactionId: String,
    val fingerprint: String,
    val observedAtMillis: Long,
)
