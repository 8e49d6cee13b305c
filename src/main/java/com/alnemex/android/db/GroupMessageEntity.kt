/*
 * Room row type for one group message, holding the sender, payload, payload type and direction. It
 * also stores cached overview fields (preview kind and text, visibility, unread eligibility)
 * tagged with a projection version.
 */
package com.alnemex.android.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Messages cascade away with their group. The (groupId, createdAtMillis, id) index serves
 * time-ordered reads per group, and the version index finds rows by projection version.
 */
@Entity(
    tableName = "group_messages",
    foreignKeys = [
        ForeignKey(entity = GroupConversationEntity::class, parentColumns = ["groupId"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [
        Index(value = ["groupId", "createdAtMillis", "id"]),
        Index(value = ["groupMessageId"]),
        Index(value = ["txId"]),
        Index(value = ["overviewProjectionVersion"]),
    ],
)
/**
 * The SQL column defaults match the Kotlin defaults, so a row written without these columns gets
 * version 0, kind "message" and both flags false.
 */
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
    @ColumnInfo(defaultValue = "0") val overviewProjectionVersion: Int = 0,
    @ColumnInfo(defaultValue = "message") val overviewPreviewKind: String = "message",
    val overviewPreviewText: String? = null,
    @ColumnInfo(defaultValue = "0") val overviewVisible: Boolean = false,
    @ColumnInfo(defaultValue = "0") val overviewUnreadEligible: Boolean = false
)
