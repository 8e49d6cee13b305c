/*
 * Maps a stored message's direction, transaction id, receipt and outbox status to a single
 * lifecycle stage.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReceiptState

object ChatReceiptLifecycleEngine {
    fun stateFor(
        direction: String,
        txId: String?,
        receiptState: String?,
        outboxStatus: String?,
    ): ChatReceiptLifecycleState {
        // Direction is trimmed and compared without case, so " OUTBOUND" counts as outbound, and
        // anything else is treated as inbound.
        val fromMe = direction.trim().equals("outbound", ignoreCase = true)
        // A blank or whitespace-only txId becomes null, so it cannot reach TxConfirmed.
        val normalizedTxId = txId?.trim()?.takeIf(String::isNotEmpty)
        val canonicalReceipt = AlneMexReceiptState.canonical(receiptState)
        val normalizedOutboxStatus = outboxStatus?.trim()?.lowercase()
        // Branch order sets priority: inbound first, then read, received, tx id, and last the
        // outbox status. For example, outbound with txId " " and status " Pending_Indexer" yields
        // Broadcasting. A null or unknown status yields LocalPending.
        val stage = when {
            !fromMe -> ChatReceiptLifecycleStage.Inbound
            canonicalReceipt == "read" -> ChatReceiptLifecycleStage.Complete
            canonicalReceipt == "received" -> ChatReceiptLifecycleStage.Delivered
            normalizedTxId != null -> ChatReceiptLifecycleStage.TxConfirmed
            normalizedOutboxStatus == "pending_indexer" -> ChatReceiptLifecycleStage.Broadcasting
            normalizedOutboxStatus == "pending_verification" -> ChatReceiptLifecycleStage.Broadcasting
            normalizedOutboxStatus == "stale_local" -> ChatReceiptLifecycleStage.Stale
            normalizedOutboxStatus == "paused_liquidity" -> ChatReceiptLifecycleStage.Stale
            normalizedOutboxStatus == "broadcasting" -> ChatReceiptLifecycleStage.Broadcasting
            else -> ChatReceiptLifecycleStage.LocalPending
        }
        return ChatReceiptLifecycleState(
            stage = stage,
            normalizedTxId = normalizedTxId,
            canonicalReceipt = canonicalReceipt,
            outboxStatus = outboxStatus,
        )
    }
}
