/*
 * Room row for a vault's inactivity checkpoint, holding embedded state columns plus a state hash
 * and a record hash.
 */
package com.alnemex.android.wallet.inactivity

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index

/**
 * The unique index on wallet root and vault allows only one checkpoint row per vault, whatever its
 * revision.
 */
@Entity(
    tableName = "inactivity_checkpoint",
    primaryKeys = ["wallet_root_id", "vault_id", "revision"],
    indices = [Index(value = ["wallet_root_id", "vault_id"], unique = true)],
)
data class InactivityCheckpointEntity(
    @Embedded val columns: InactivityStateColumns,
    @ColumnInfo(name = "state_hash") val stateHash: String,
    @ColumnInfo(name = "record_hash") val recordHash: String,
)
