/*
 * Ties an issue overlay to a conversation, its kind and an event id.
 */
package com.alnemex.android.ui.wallet

data class ChatIssueOverlayState(
    val conversationId: String,
    val kind: ChatIssueOverlayKind,
    val eventId: Long,
)
