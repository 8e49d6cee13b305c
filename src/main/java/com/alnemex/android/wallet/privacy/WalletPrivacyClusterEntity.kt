/*
 * Room row for a cluster's metadata, keyed by wallet root and cluster id. It stores the exposure
 * level as a string and keeps members in a separate table.
 */
package com.alnemex.android.wallet.privacy

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "wallet_privacy_clusters",
    primaryKeys = ["walletRootId", "clusterId"],
    indices = [Index("walletRootId", "compartment")],
)
data class WalletPrivacyClusterEntity(
    val walletRootId: String,
    val clusterId: String,
    val compartment: String,
    val exposureLevel: String,
    val reason: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
