/*
 * Carries the rows and UI state that the observation builder reads; only the three row lists are
 * required.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity

/**
 * The UI-side fields default to empty, so a caller with no display or playback data gets no
 * UI-driven completions.
 */
data class ChatReceiptSmokeObservationInput(
    val messages: List<MessageEntity>,
    val receipts: List<MessageReceiptEntity>,
    val outboxMessages: List<OutboxMessageEntity>,
    val attachmentStates: Map<Long, AttachmentBubbleState> = emptyMap(),
    val voicePlaybackState: VoicePlaybackState = VoicePlaybackState(),
    val displayedInboundMessageIds: Set<Long> = emptySet(),
    val consumedAttachmentMessageIds: Set<Long> = emptySet(),
)
