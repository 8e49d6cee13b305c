/*
 * Room row linking a contact to a wallet root; the composite key permits one row per pair.
 */
package com.alnemex.android.wallet.identity

import androidx.room.Entity

@Entity(
    tableName = "wallet_identity_backup_owners",
    primaryKeys = ["stableContactId", "walletRootId"],
)
data class WalletIdentityBackupOwnerEntity(
    val stableContactId: String,
    val walletRootId: String,
    val network: String,
)
