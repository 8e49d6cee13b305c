/*
 * Room entity for one derived wallet address, keyed by address, with a unique index that stops two
 * rows of one root sharing an account, chain and addressIndex path. The three Boolean flags
 * default to false in Kotlin and to 0 in the column. The other indexes cover the root-scoped
 * filters used by the address queries.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The clusterId, activeForIdentity and activeForReceive indexes pair walletRootId with the column
 * that the matching EXISTS and COUNT queries filter on.
 */
@Entity(
    tableName = "wallet_addresses",
    primaryKeys = ["address"],
    indices = [
        Index(value = ["walletRootId", "account", "chain", "addressIndex"], unique = true),
        Index(value = ["walletRootId", "compartment", "state"]),
        Index(value = ["walletRootId", "clusterId"]),
        Index(value = ["walletRootId", "activeForIdentity"]),
        Index(value = ["walletRootId", "activeForReceive"]),
        Index(value = ["lastScannedAtMillis"]),
    ],
)
data class WalletAddressEntity(
    val walletRootId: String,
    val address: String,
    val publicKeyHex: String,
    val network: String,
    val derivationSchemeVersion: Int,
    val account: Int,
    val chain: Int,
    val addressIndex: Int,
    val compartment: String,
    val role: String,
    val label: String?,
    val state: String,
    @ColumnInfo(defaultValue = "0") val activeForIdentity: Boolean = false,
    @ColumnInfo(defaultValue = "0") val activeForReceive: Boolean = false,
    @ColumnInfo(defaultValue = "0") val exposedToContacts: Boolean = false,
    val clusterId: String?,
    val createdAtMillis: Long,
    val firstSeenAtMillis: Long?,
    val lastUsedAtMillis: Long?,
    val lastScannedAtMillis: Long?
)
