package com.alnemex.android.db

/**
 * Every field is non-null, so a cursor needs a message timestamp, local id and update time.
 */
data class GroupChatReadCursorEntity(
  val groupId: String,
  val messageCreatedAtMillis: Long,
  val localMessageId: Long,
  val updatedAtMillis: Long,
)
