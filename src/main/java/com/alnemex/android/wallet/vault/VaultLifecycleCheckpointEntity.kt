/*
 * Defines the Room table of lifecycle checkpoints. Its composite key of account scope, protocol,
 * experience version and vault id allows at most one row for each combination of these four
 * values.
 */
package com.alnemex.android.wallet.vault

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

/**
 * The key column names must match columns in the embedded state columns.
 */
@Entity(
    tableName = "vault_lifecycle_checkpoints",
    primaryKeys = [
        "account_scope_id",
        "protocol_id",
        "experience_version",
        "vault_id",
    ],
)
data class VaultLifecycleCheckpointEntity(
    @Embedded val columns: VaultLifecycleStateColumns,
    @ColumnInfo(name = "state_hash") val stateHash: String,
)
