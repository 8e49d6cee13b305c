/*
 * Defines the Room row for one stored message, linked to a conversation row whose deletion
 * cascades to its messages, plus overview fields whose column defaults fill rows inserted without
 * them.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The conversationId-then-createdAtMillis index serves time-ordered reads within one conversation,
 * and the unique txId index rejects a duplicate non-null txId, though SQLite allows many rows
 * whose txId is null.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(entity = ConversationEntity::class, parentColumns = ["id"], childColumns = ["conversationId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["conversationId", "createdAtMillis"]),
        Index(value = ["payloadType"]),
        Index(value = ["txId"], unique = true),
        Index(value = ["overviewProjectionVersion"]),
    ],
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: String,
    val senderAddress: String,
    val payload: String,
    val payloadType: String,
    val direction: String,
    val txId: String?,
    val createdAtMillis: Long,
    @ColumnInfo(defaultValue = "0") val overviewProjectionVersion: Int = 0,
    @ColumnInfo(defaultValue = "message") val overviewPreviewKind: String = "message",
    val overviewPreviewText: String? = null,
    @ColumnInfo(defaultValue = "0") val overviewVisible: Boolean = false,
    @ColumnInfo(defaultValue = "0") val overviewUnreadEligible: Boolean = false
)
