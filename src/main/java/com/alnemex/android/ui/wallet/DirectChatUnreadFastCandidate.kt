/*
 * Holds the identifiers, payload kind, preview text and unread flag for one message.
 */
package com.alnemex.android.ui.wallet

private data class DirectChatUnreadFastCandidate(
    val fastMessageId: String,
    val conversationId: String,
    val payloadKind: String,
    val localPreviewText: String?,
    val inboundUnread: Boolean,
)
