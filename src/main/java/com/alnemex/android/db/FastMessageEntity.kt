/*
 * Stores each Fast message as one Room row, linked to its parent conversation; the overview
 * columns hold a preview kind, preview text, and visibility and unread flags.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a conversation cascades to its rows here; the unique index rejects a second row with
 * the same fastMessageId, and the conversationId-then-createdAtMillis index matches
 * per-conversation time-ordered scans.
 */
@Entity(
    tableName = "fast_messages",
    foreignKeys = [
        ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["conversationId", "createdAtMillis"]),
        Index(value = ["fastMessageId"], unique = true),
        Index(value = ["status"]),
        Index(value = ["expiresAtMillis"]),
        Index(value = ["overviewProjectionVersion"])
    ]
)
/**
 * Leaving id at 0 lets SQLite assign it on insert; the column defaults apply only to rows written
 * without those columns, and "0" stores false.
 */
data class FastMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fastMessageId: String,
    val conversationId: String,
    val senderAddress: String,
    val receiverAddress: String,
    val direction: String,
    val payloadKind: String,
    val deliveryKind: String,
    val encryptedEnvelope: String,
    val localPreviewText: String?,
    val envelopeRef: String?,
    val routeAlias: String?,
    val status: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long?,
    val receivedAtMillis: Long?,
    val readAtMillis: Long?,
    @ColumnInfo(defaultValue = "0") val overviewProjectionVersion: Int = 0,
    @ColumnInfo(defaultValue = "message") val overviewPreviewKind: String = "message",
    val overviewPreviewText: String? = null,
    @ColumnInfo(defaultValue = "0") val overviewVisible: Boolean = false,
    @ColumnInfo(defaultValue = "0") val overviewUnreadEligible: Boolean = false
)
