/*
 * Room entity holding one row per conversation, with an optional last-activity time in
 * milliseconds.
 */
package com.alnemex.android.db

import androidx.room.Entity

@Entity(
    tableName = "alnemex_conversation_stable_activity",
    primaryKeys = ["conversationId"],
)
data class ConversationStableActivity(
    val conversationId: String,
    val lastActivityAtMillis: Long?,
)
