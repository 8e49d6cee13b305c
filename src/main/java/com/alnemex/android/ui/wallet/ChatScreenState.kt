/*
 * Bundles what the chat screen renders for one conversation: the timeline and open-work states,
 * plus lists and a row count taken from the timeline state for direct access.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.OutboxMessageEntity

data class ChatScreenState(
    val timelineState: ChatTimelineState,
    val openWorkState: ChatOpenWorkState,
    val visibleMessages: List<MessageEntity>,
    val pendingOutboxMessages: List<OutboxMessageEntity>,
    val pendingOutboxModels: List<PendingOutboxRowModel>,
    val timelineRows: List<ChatTimelineRow>,
    val totalTimelineItemCount: Int,
)
