package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.PendingReadReceiptMarkerStore
import com.alnemex.android.chat.PendingReadReceiptOutboxMarker
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxMessageEntity

/**
 * Keeps the read-receipt markers of receipts waiting in the chain outbox, in memory and in the
 * optional persistent store, so the outbox broadcast knows which rows are receipts and can settle
 * them afterwards. Local read marks go through [messageRepository].
 */
internal class ChatReceiptController(
    internal val messageRepository: MessageRepository,
    internal val pendingReadReceiptMarkerStore: PendingReadReceiptMarkerStore?,
    internal val onLocalMessageRead: (MessageEntity) -> Unit,
    private val logDiagnostic: (
        level: String,
        area: String,
        event: String,
        conversationId: String?,
        messageId: Long?,
        txHash: String?,
        details: String?,
    ) -> Unit,
) {
    /** Markers staged in this process, keyed by outbox row id. */
    internal var readReceiptOutboxMarkers: Map<Long, PendingReadReceiptOutboxMarker> = emptyMap()

    /** A displayed receipt ready to be staged: its action, target message and receipt key. */
    internal data class PreparedDisplayedReceipt(
        val action: ChatReceiptStateAction,
        val targetTxId: String,
        val receiptKey: String,
    )

    /**
     * The markers of those outbox rows that carry receipts: stored ones first, then the ones staged
     * in this process, which win for the same row.
     */
    suspend fun readReceiptMarkersFor(messages: List<OutboxMessageEntity>): Map<Long, PendingReadReceiptOutboxMarker> {
        val ids = messages.mapTo(HashSet()) { it.id }
        val stored = pendingReadReceiptMarkerStore?.loadFor(messages).orEmpty()
        return stored + readReceiptOutboxMarkers.filterKeys { it in ids }
    }

    /** Forgets the markers of rows the broadcast sent or dropped, in memory and in the store. */
    suspend fun markBroadcastSettled(completedMarkerIds: Set<Long>, droppedMarkerIds: Set<Long>) {
        val settled = completedMarkerIds + droppedMarkerIds
        if (settled.isEmpty()) return
        readReceiptOutboxMarkers = readReceiptOutboxMarkers - settled
        pendingReadReceiptMarkerStore?.remove(settled)
    }

    internal fun logReceiptDiagnostic(
        event: String,
        conversationId: String?,
        messageId: Long?,
        txId: String?,
        details: String?,
    ) {
        logDiagnostic("INFO", "receipt", event, conversationId, messageId, txId, details)
    }
}
