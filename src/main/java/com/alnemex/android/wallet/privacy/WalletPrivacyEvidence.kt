/*
 * Records one piece of evidence linking two addresses under a wallet root, drawn from one
 * transaction.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyEvidence(
    val walletRootId: String,
    val evidenceId: String,
    val transactionId: String,
    val kind: WalletPrivacyEvidenceKind,
    val linkageLevel: WalletPrivacyLinkageLevel,
    val addressA: String,
    val addressB: String,
    val observedAtMillis: Long,
)
