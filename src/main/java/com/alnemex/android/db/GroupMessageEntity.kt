package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats NULLs as distinct in unique indexes, so rows with a null groupMessageId are never
 * rejected as duplicates of each other.
 */
@Entity(
    tableName = "group_messages",
    indices = [
        Index(value = ["groupId", "groupMessageId"], unique = true),
        Index(value = ["groupId"]),
        Index(value = ["txId"])
    ]
)
data class GroupMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val groupId: String,
    val groupMessageId: String?,
    val txId: String?,
    val senderAddress: String,
    val payload: String,
    val payloadType: String,
    val direction: String,
    val isSystem: Boolean,
    val createdAtMillis: Long,
    val overviewProjectionVersion: Int = 0,
    val overviewPreviewKind: String = "message",
    val overviewPreviewText: String? = null,
    val overviewVisible: Boolean = false,
    val overviewUnreadEligible: Boolean = false
)
