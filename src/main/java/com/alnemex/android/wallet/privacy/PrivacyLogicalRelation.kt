/*
 * Row-level link between two addresses, tied to one transaction and an evidence kind.
 */
package com.alnemex.android.wallet.privacy

internal data class PrivacyLogicalRelation(
    val transactionId: String,
    val kind: WalletPrivacyEvidenceKind,
    val addressA: String,
    val addressB: String,
)
