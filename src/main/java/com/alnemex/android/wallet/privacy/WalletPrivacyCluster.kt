/*
 * Typed view of one cluster, with its exposure level as an enum and its member addresses held
 * inline.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyCluster(
    val walletRootId: String,
    val clusterId: String,
    val compartment: String,
    val exposureLevel: WalletPrivacyLinkageLevel,
    val reason: String,
    val members: List<String>,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
