/*
 * Room row for a vault beneficiary, keyed by wallet root, vault and slot.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The three-column key allows at most one row per slot of a vault, so writing the same slot again
 * conflicts instead of adding a row.
 */
@Entity(tableName = "inactivity_beneficiary", primaryKeys = ["wallet_root_id", "vault_id", "slot"])
data class InactivityBeneficiaryEntity(
    @ColumnInfo(name = "wallet_root_id") val walletRootId: String,
    @ColumnInfo(name = "vault_id") val vaultId: String,
    @ColumnInfo(name = "slot") val slot: Int,
    @ColumnInfo(name = "public_key_hex") val publicKeyHex: String,
    @ColumnInfo(name = "bps") val bps: Long,
)
