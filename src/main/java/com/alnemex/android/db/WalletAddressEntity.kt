package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Network is part of the primary key, so one path can exist once per network. The address index is
 * unique across all roots and networks.
 */
@Entity(
    tableName = "wallet_addresses",
    primaryKeys = ["walletRootId", "network", "account", "chain", "addressIndex"],
    indices = [
        Index(value = ["address"], unique = true),
        Index(value = ["walletRootId", "activeForReceive"]),
        Index(value = ["walletRootId", "compartment"]),
        Index(value = ["walletRootId", "activeForIdentity"]),
        Index(value = ["walletRootId", "clusterId"])
    ]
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
    val activeForIdentity: Boolean = false,
    val activeForReceive: Boolean = false,
    val exposedToContacts: Boolean = false,
    val clusterId: String?,
    val createdAtMillis: Long,
    val firstSeenAtMillis: Long?,
    val lastUsedAtMillis: Long?,
    val lastScannedAtMillis: Long?
)
