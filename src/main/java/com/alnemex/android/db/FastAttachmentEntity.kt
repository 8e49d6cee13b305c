/*
 * Stores one attachment row per fast message in a Room table, keyed by that message's id and tied
 * to both its message and its conversation.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent fast message or conversation row also deletes this row, and the three
 * indices serve lookups by conversation, materialization status or file id.
 */
@Entity(
    tableName = "fast_attachments",
    foreignKeys = [
        ForeignKey(entity = FastMessageEntity::class, parentColumns = ["fastMessageId"], childColumns = ["fastMessageId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = ConversationEntity::class, parentColumns = ["id"], childColumns = ["conversationId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index(value = ["conversationId"]), Index(value = ["materializationStatus"]), Index(value = ["fileId"])]
)
/**
 * Since fastMessageId is the primary key, inserting a second attachment for the same message
 * conflicts with the existing row.
 */
data class FastAttachmentEntity(
    @PrimaryKey val fastMessageId: String,
    val conversationId: String,
    val direction: String,
    val payloadKind: String,
    val fileId: String?,
    val fileName: String?,
    val mimeType: String?,
    val caption: String?,
    val sizeBytes: Long?,
    val sha256Hex: String?,
    val fileExtension: String?,
    val durationSeconds: Double?,
    val waveformBarsJson: String?,
    val qualityTier: String?,
    val localPath: String?,
    val previewPath: String?,
    val materializationStatus: String,
    val errorMessage: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
