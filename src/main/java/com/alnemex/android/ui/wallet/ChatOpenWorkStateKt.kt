/*
 * Builds a ChatOpenWorkState from stored messages, receipts and outbox rows. Outbox rows are
 * joined to messages by conversation id plus creation time. Receipts are joined by a trimmed,
 * lowercased transaction id. Stale and liquidity-paused counts come straight from the outbox rows.
 * The remaining counts come from walking outbound messages: the outbox status is checked first,
 * then ChatReceiptLifecycleEngine turns the tx id, receipt state and outbox status into a stage.
 */
@file:JvmName("ChatOpenWorkStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.isModernAlneMexReplyLanePayload
import com.alnemex.android.chat.isModernAlneMexVisibleLanePayload
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity

fun buildChatOpenWorkState(
    messages: List<MessageEntity>,
    receipts: List<MessageReceiptEntity>,
    outboxMessages: List<OutboxMessageEntity>,
): ChatOpenWorkState {
    // When two outbox rows share a key, associateBy keeps the last one.
    val outboxByKey = outboxMessages.associateBy { it.getLocalMessageKey() }
    // Ids are normalized the same way as message tx ids below, so matching ignores case and
    // surrounding spaces. Blank ids are dropped, and duplicate ids keep the last receipt.
    val receiptsByTxId = receipts
        .mapNotNull { receipt ->
            val normalized = receipt.targetTxId.trim().lowercase()
            if (normalized.isEmpty()) null else normalized to receipt
        }
        .toMap()
    // This counts every outbox row, whether or not a matching message exists.
    val staleCount = outboxMessages.count { it.status.trim().lowercase() == "stale_local" }
    // Paused rows that are not on the reply lane
    val pausedLiquidityRows = outboxMessages
        .filter { it.status.trim().lowercase() == "paused_liquidity" && !it.isModernAlneMexReplyLanePayload }
    val pausedLiquidityCount = pausedLiquidityRows.size
    // These rows are drawn from pausedLiquidityRows, so this count never exceeds
    // pausedLiquidityCount.
    val fastSupersedablePausedCount = pausedLiquidityRows.count { it.isModernAlneMexVisibleLanePayload }
    var localPendingCount = 0
    var broadcastingCount = 0
    var txOpenCount = 0
    var deliveredCount = 0
    var readCount = 0

    messages.forEach { message ->
        if (!message.direction.trim().equals("outbound", ignoreCase = true)) return@forEach
        if (message.isOpenWorkIgnoredPayload()) return@forEach
        val outbox = outboxByKey[message.getLocalMessageKey()]
        // Pending and broadcasting do not return, so the same message can also add to a stage
        // count below. Stale and paused rows return because they are already counted from the
        // outbox.
        when (outbox?.status?.trim()?.lowercase()) {
            "pending_local" -> localPendingCount += 1
            "broadcasting" -> broadcastingCount += 1
            "stale_local" -> return@forEach
            "paused_liquidity" -> return@forEach
        }

        val txId = message.txId?.trim()?.lowercase()
        // A message with no tx id only adds through its outbox status.
        if (txId.isNullOrEmpty()) return@forEach
        val receipt = receiptsByTxId[txId]
        val state = ChatReceiptLifecycleEngine.stateFor(
            direction = message.direction,
            txId = txId,
            receiptState = receipt?.state,
            outboxStatus = outbox?.status,
        )
        // Any other stage adds nothing.
        when (state.stage) {
            ChatReceiptLifecycleStage.TxConfirmed -> txOpenCount += 1
            ChatReceiptLifecycleStage.Delivered -> deliveredCount += 1
            ChatReceiptLifecycleStage.Complete -> readCount += 1
            else -> Unit
        }
    }

    return ChatOpenWorkState(
        localPendingCount = localPendingCount,
        broadcastingCount = broadcastingCount,
        txOpenCount = txOpenCount,
        deliveredCount = deliveredCount,
        readCount = readCount,
        staleCount = staleCount,
        liquidityPausedCount = pausedLiquidityCount,
        fastSupersedableLiquidityPausedCount = fastSupersedablePausedCount,
    )
}

/**
 * This builds the same key shape as the outbox version below, which lets the lookup match rows to
 * messages.
 */
private fun MessageEntity.getLocalMessageKey(): OpenWorkLocalMessageKey {
    return OpenWorkLocalMessageKey(conversationId, createdAtMillis)
}

private fun OutboxMessageEntity.getLocalMessageKey(): OpenWorkLocalMessageKey {
    return OpenWorkLocalMessageKey(conversationId, createdAtMillis)
}

/**
 * Only message counts skip these payload types; the stale and paused outbox counts do not check
 * them.
 */
private fun MessageEntity.isOpenWorkIgnoredPayload(): Boolean =
    payloadType.startsWith("alnemex/indexer-") ||
        payloadType.startsWith("alnemex/internal-")
