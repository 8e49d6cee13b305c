/*
 * Room row for an alias attached to a peer address, with its source and millisecond timestamps.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Keyed by the peerAddress and alias pair, so one peer may hold many aliases; the alias index
 * serves lookups by alias alone.
 */
@Entity(
    tableName = "contextual_aliases",
    primaryKeys = ["peerAddress", "alias"],
    indices = [
        Index(value = ["alias"]),
    ],
)
data class ContextualAliasEntity(
    @ColumnInfo(name = "peerAddress") val peerAddress: String,
    @ColumnInfo(name = "alias") val alias: String,
    @ColumnInfo(name = "source") val source: String,
    @ColumnInfo(name = "createdAtMillis") val createdAtMillis: Long,
    @ColumnInfo(name = "updatedAtMillis") val updatedAtMillis: Long,
)
