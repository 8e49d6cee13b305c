package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One row per peer and alias. The key columns use SQLite's default case-sensitive comparison, so
 * "Bob" and "bob" coexist.
 */
@Entity(
    tableName = "contextual_aliases",
    primaryKeys = ["peer_address", "alias"],
)
data class ContextualAliasEntity(
    @ColumnInfo(name = "peer_address") val peerAddress: String,
    @ColumnInfo(name = "alias") val alias: String,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "created_at_millis") val createdAtMillis: Long,
    @ColumnInfo(name = "updated_at_millis") val updatedAtMillis: Long,
)
