package com.alnemex.android.db

import androidx.room.Entity

/**
 * The composite key lets the same eventId exist in different groups.
 */
@Entity(tableName = "group_fast_feed_events", primaryKeys = ["groupId", "eventId"])
data class GroupFastFeedEventEntity(
    val groupId: String,
    val eventId: String,
    val serverSeq: Long,
    val rawJson: String,
    val receivedAtMillis: Long,
    val decryptedAtMillis: Long?,
    val updatedAtMillis: Long,
)
