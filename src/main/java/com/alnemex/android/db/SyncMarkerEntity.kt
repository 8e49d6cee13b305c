/*
 * Room row that stores one optional cursor and an update time for each sync source.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_markers")
data class SyncMarkerEntity(
    @PrimaryKey val source: String,
    val cursor: String?,
    val updatedAtMillis: Long
)
