/*
 * Value-equal pair of a conversation id and a message id.
 */
package com.alnemex.android.db

internal data class DirectChatReadAuthorityKey(
    val conversationId: String,
    val messageId: Long,
)
