package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity

data class ChatTimelineState(val visibleMessages: List<MessageEntity>, val visibleMessageModels: List<ChatMessageRowModel>, val parsedMessages: List<ParsedChatTimelineMessage>, val pendingOutboxMessages: List<OutboxMessageEntity>, val pendingOutboxModels: List<PendingOutboxRowModel>, val receiptsByTargetTxId: Map<String, MessageReceiptEntity>, val outboxByLocalMessageKey: Map<LocalMessageKey, OutboxMessageEntity>, val rows: List<ChatTimelineRow>) {
    /**
     * Keys are matched trimmed and lowercased, so " AB12 " looks up "ab12"; a null or blank txId
     * gets no receipt.
     */
    fun receiptFor(message: MessageEntity): MessageReceiptEntity? = message.txId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(receiptsByTargetTxId::get)
}
