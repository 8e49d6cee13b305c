package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
	tableName = "state_snapshots",
	primaryKeys = ["key"],
	indices = [
		Index(value = ["updated_at_millis"], name = "index_state_snapshots_updated_at"),
		Index(value = ["kind", "updated_at_millis"], name = "index_state_snapshots_kind_updated"),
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
	@ColumnInfo(name = "updated_at_millis")
	val updatedAtMillis: Long
)
