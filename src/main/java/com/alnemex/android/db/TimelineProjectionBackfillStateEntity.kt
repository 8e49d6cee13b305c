/*
 * Room row recording, per source kind, the last source row ordinal backfilled and whether backfill
 * finished.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "timeline_projection_backfill_state")
data class TimelineProjectionBackfillStateEntity(
    @PrimaryKey
    val sourceKind: String,

    val lastSourceRowOrdinal: Long,

    val completed: Boolean,

    val updatedAtMillis: Long,
)
