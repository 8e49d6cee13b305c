/*
 * Bundles four entity lists in one value: observations, relations, clusters and cluster members.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacyRootEntities(
    val observations: List<WalletPrivacyObservationEntity>,
    val relations: List<WalletPrivacyRelationEntity>,
    val clusters: List<WalletPrivacyClusterEntity>,
    val members: List<WalletPrivacyClusterMemberEntity>,
)
