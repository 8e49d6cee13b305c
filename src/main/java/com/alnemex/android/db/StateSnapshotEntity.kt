package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
	tableName = "state_snapshots",
	primaryKeys = ["key"],
	indices = [
		Index(value = ["updatedAtMillis"], name = "index_state_snapshots_updated_at"),
		Index(value = ["kind", "updatedAtMillis"], name = "index_state_snapshots_kind_updated"),
		Index(value = ["kind", "key"], name = "index_state_snapshots_kind_key")
	]
)
/**
 * Key alone is the primary key, so one key cannot exist under two kinds; REPLACE upserts swap the
 * whole row.
 */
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
