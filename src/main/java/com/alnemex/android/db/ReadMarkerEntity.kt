/*
 * Records when a message was read, with one row per conversation and message id pair. Deleting the
 * conversation cascades to its markers, and the index serves per-conversation queries.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.ForeignKey

@Entity(
    tableName = "read_markers",
    primaryKeys = ["conversationId", "messageId"],
    foreignKeys = [
        ForeignKey(entity = ConversationEntity::class, parentColumns = ["id"], childColumns = ["conversationId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["conversationId"]),
    ],
)
data class ReadMarkerEntity(
    val conversationId: String,
    val messageId: Long,
    val readAtMillis: Long,
)
