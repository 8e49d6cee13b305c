/*
 * Room table of queued outgoing messages, each tied to a conversation whose deletion cascades to
 * its outbox rows.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The indexes serve per-conversation lookups ordered by creation time and filtering by status.
 */
@Entity(
    tableName = "outbox_messages",
    foreignKeys = [
        ForeignKey(entity = ConversationEntity::class, parentColumns = ["id"], childColumns = ["conversationId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["conversationId", "createdAtMillis"]),
        Index(value = ["status"]),
    ],
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class OutboxMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String,
    val peerAddress: String,
    val payload: String,
    val payloadType: String,
    val status: String,
    val createdAtMillis: Long
)
