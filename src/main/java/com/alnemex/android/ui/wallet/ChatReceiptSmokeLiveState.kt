/*
 * Narrows live chat data to the current smoke run and hands it to ChatReceiptSmokeRunner for
 * evaluation. With no start time, every list, map and set passes through unchanged. With a start
 * time, messages and outbox entries are kept by creation time, and receipts, attachment states and
 * displayed ids are then tied to the kept messages. A null result means there is nothing to
 * evaluate yet.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity

fun buildLiveChatReceiptSmokeRunState(
    messages: List<MessageEntity>,
    receipts: List<MessageReceiptEntity>,
    outboxMessages: List<OutboxMessageEntity>,
    attachmentStates: Map<Long, AttachmentBubbleState>,
    voicePlaybackState: VoicePlaybackState,
    displayedInboundMessageIds: Set<Long>,
    startedAtMillis: Long? = null,
): ChatReceiptSmokeRunState? {
    // The cut-off is inclusive: with a start of 1000, a message created at 1000 is kept and one
    // created at 999 is dropped.
    val relevantMessages = filterFrom(messages, startedAtMillis) { it.createdAtMillis }
    val relevantMessageIds = relevantMessages.map { it.id }.toSet()
    // Tx ids are trimmed and lowercased so receipt targets match regardless of case or padding;
    // null or blank ids are skipped.
    val relevantTxIds = relevantMessages.mapNotNull { it.txId?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.toSet()
    val relevantReceipts = receipts.filter { receipt ->
        startedAtMillis == null || receipt.targetTxId.trim().lowercase() in relevantTxIds
    }
    val relevantOutbox = filterFrom(outboxMessages, startedAtMillis) { it.createdAtMillis }
    val relevantAttachmentStates = if (startedAtMillis == null) {
        attachmentStates
    } else {
        attachmentStates.filterKeys(relevantMessageIds::contains)
    }
    val relevantDisplayedInboundIds = if (startedAtMillis == null) {
        displayedInboundMessageIds
    } else {
        displayedInboundMessageIds.intersect(relevantMessageIds)
    }
    // Attachment states and displayed ids alone do not count as activity.
    if (relevantMessages.isEmpty() && relevantReceipts.isEmpty() && relevantOutbox.isEmpty()) return null
    return ChatReceiptSmokeRunner.evaluateFromChatState(
        input = ChatReceiptSmokeObservationInput(
            messages = relevantMessages,
            receipts = relevantReceipts,
            outboxMessages = relevantOutbox,
            attachmentStates = relevantAttachmentStates,
            voicePlaybackState = voicePlaybackState,
            displayedInboundMessageIds = relevantDisplayedInboundIds,
        ),
    )
}

private inline fun <T> filterFrom(
    source: List<T>,
    startedAtMillis: Long?,
    timestamp: (T) -> Long,
): List<T> {
    if (startedAtMillis == null) return source
    return source.filter { timestamp(it) >= startedAtMillis }
}
