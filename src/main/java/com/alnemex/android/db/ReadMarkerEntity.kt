package com.alnemex.android.db

import androidx.room.Entity

/**
 * At most one marker exists per conversation and message pair.
 */
@Entity(
    tableName = "read_markers",
    primaryKeys = ["conversationId", "messageId"],
)
data class ReadMarkerEntity(
    val conversationId: String,
    val messageId: Long,
    val readAtMillis: Long,
)
