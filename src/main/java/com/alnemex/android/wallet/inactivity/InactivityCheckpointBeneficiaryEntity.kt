/*
 * Room row recording a beneficiary as it stood at one checkpoint revision, keyed by wallet root,
 * vault, revision and slot.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * The foreign key to the checkpoint is deferred, so it is checked at commit and child rows may be
 * written before their checkpoint in one transaction. Deleting a checkpoint deletes its
 * beneficiary rows.
 */
@Entity(
    tableName = "inactivity_checkpoint_beneficiary",
    primaryKeys = ["wallet_root_id", "vault_id", "revision", "slot"],
    foreignKeys = [ForeignKey(entity = InactivityCheckpointEntity::class, parentColumns = ["wallet_root_id", "vault_id", "revision"], childColumns = ["wallet_root_id", "vault_id", "revision"], deferred = true, onDelete = ForeignKey.CASCADE)],
)
data class InactivityCheckpointBeneficiaryEntity(
    @ColumnInfo(name = "wallet_root_id") val walletRootId: String,
    @ColumnInfo(name = "vault_id") val vaultId: String,
    @ColumnInfo(name = "revision") val revision: Long,
    @ColumnInfo(name = "slot") val slot: Int,
    @ColumnInfo(name = "public_key_hex") val publicKeyHex: String,
    @ColumnInfo(name = "bps") val bps: Long,
)
