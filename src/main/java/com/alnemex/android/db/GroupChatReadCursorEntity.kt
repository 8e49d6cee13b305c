/*
 * Room entity keeping one read position per group: a message creation time, its local id, and when
 * it was updated.
 */
package com.alnemex.android.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a group's GroupConversationEntity row cascades to its cursor.
 */
@Entity(
    tableName = "group_chat_read_cursors",
    foreignKeys = [ForeignKey(entity = GroupConversationEntity::class, parentColumns = ["groupId"], childColumns = ["groupId"], onDelete = ForeignKey.CASCADE)]
)
data class GroupChatReadCursorEntity(
  @PrimaryKey val groupId: String,
  val messageCreatedAtMillis: Long,
  val localMessageId: Long,
  val updatedAtMillis: Long,
)
