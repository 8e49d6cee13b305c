/*
 * Bundles a matched message with its conversation and the display strings prepared for one search
 * result.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity

data class ChatSearchResultModel(
    val message: MessageEntity,
    val conversation: ConversationEntity,
    val title: String,
    val snippet: String,
    val kindLabel: String,
    val timeLabel: String,
    val avatarText: String,
)
