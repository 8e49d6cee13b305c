/*
 * Assembles the chat screen state for one conversation. It narrows messages and outbox entries to
 * that conversation id, builds the SQL timeline state from them, and derives the open-work state
 * from the same narrowed lists. The flat lists and row count in the result are read from the
 * timeline state, so they match its rows. Receipts are passed unfiltered to both builders.
 */
@file:JvmName("ChatScreenStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.TimelinePresentationSnapshot

fun buildChatScreenState(
    conversationId: String,
    messages: List<MessageEntity>,
    receipts: List<MessageReceiptEntity>,
    outboxMessages: List<OutboxMessageEntity>,
    dayKeyForMillis: (Long) -> String,
    dayLabelForMillis: (Long) -> String,
    paymentRequestV2Enabled: Boolean = false,
    presentationSnapshot: TimelinePresentationSnapshot,
    paymentRequestV2NowMillis: Long = System.currentTimeMillis(),
    deferBitmapOverlay: Boolean = false,
): ChatScreenState {
    // Lists that already belong entirely to the conversation are reused without copying.
    val conversationMessages =
        if (messages.all { it.conversationId == conversationId }) messages
        else messages.filter { it.conversationId == conversationId }
    // Uses the same reuse rule as the messages, and an empty list passes all() and is returned as
    // it is.
    val conversationOutboxMessages =
        if (outboxMessages.all { it.conversationId == conversationId }) outboxMessages
        else outboxMessages.filter { it.conversationId == conversationId }
    // paymentRequestV2NowMillis falls back to the wall clock at call time when the caller does not
    // pass it.
    val timelineState = buildSqlChatTimelineState(
        conversationId = conversationId,
        presentationSnapshot = presentationSnapshot,
        messages = conversationMessages,
        receipts = receipts,
        outboxMessages = conversationOutboxMessages,
        dayKeyForMillis = dayKeyForMillis,
        dayLabelForMillis = dayLabelForMillis,
        paymentRequestV2Enabled = paymentRequestV2Enabled,
        paymentRequestV2NowMillis = paymentRequestV2NowMillis,
        deferBitmapOverlay = deferBitmapOverlay,
    )
    // totalTimelineItemCount counts timeline rows, not messages, so it can differ from
    // visibleMessages.size.
    return ChatScreenState(
        timelineState = timelineState,
        openWorkState = buildChatOpenWorkState(
            messages = conversationMessages,
            receipts = receipts,
            outboxMessages = conversationOutboxMessages,
        ),
        visibleMessages = timelineState.visibleMessages,
        pendingOutboxMessages = timelineState.pendingOutboxMessages,
        pendingOutboxModels = timelineState.pendingOutboxModels,
        timelineRows = timelineState.rows,
        totalTimelineItemCount = timelineState.rows.size,
    )
}
