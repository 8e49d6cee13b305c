/*
 * Records a relation between two addresses in one transaction; kind and linkage level are plain
 * strings.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyRelationEntity(
    val walletRootId: String,
    val evidenceId: String,
    val transactionId: String,
    val kind: String,
    val linkageLevel: String,
    val addressA: String,
    val addressB: String,
    val observedAtMillis: Long,
)
