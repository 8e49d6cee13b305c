/*
 * Room row placing one address in one cluster under a wallet root. The three-column key allows
 * each address only once per cluster.
 */
package com.alnemex.android.wallet.privacy

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "wallet_privacy_cluster_members",
    primaryKeys = ["walletRootId", "clusterId", "address"],
    indices = [Index("walletRootId", "address")],
)
data class WalletPrivacyClusterMemberEntity(
    val walletRootId: String,
    val clusterId: String,
    val address: String,
)
