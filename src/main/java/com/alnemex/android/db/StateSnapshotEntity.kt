/*
 * Room entity stored in state_snapshots with key as its primary key. kind groups the rows, json
 * holds the content, and updatedAtMillis orders them.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "state_snapshots",
    primaryKeys = ["key"],
)
data class StateSnapshotEntity(
	@ColumnInfo(name = "key")
	val key: String,
	@ColumnInfo(name = "kind")
	val kind: String,
	@ColumnInfo(name = "json")
	val json: String,
	@ColumnInfo(name = "updatedAtMillis")
	val updatedAtMillis: Long
)
