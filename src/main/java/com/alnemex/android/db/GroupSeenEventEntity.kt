package com.alnemex.android.db

import androidx.room.Entity

/**
 * One row per event within a group. upsert replaces the whole row, including txId.
 */
@Entity(tableName = "group_seen_events", primaryKeys = ["groupId", "eventId"])
data class GroupSeenEventEntity(
    val groupId: String,
    val eventId: String,
    val txId: String?,
    val seenAtMillis: Long,
)
