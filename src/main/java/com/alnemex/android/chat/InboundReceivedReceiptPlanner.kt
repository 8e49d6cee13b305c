/*
 * Decides whether an inbound message should get a "received" receipt and returns its normalized
 * target tx id, or null. The message must be inbound, must not be a push payload type, and must
 * pass the receipt-eligibility check. It must then either qualify on bottom display or have a
 * ready attachment that had to load first.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import java.util.Locale

internal object InboundReceivedReceiptPlanner {
    fun targetFor(
        message: MessageEntity,
        attachmentReadyForDisplay: Boolean = false,
    ): String? {
        if (!message.direction.trim().equals("inbound", ignoreCase = true)) return null
        // Locale.US keeps the lowercasing independent of the device locale.
        if (message.payloadType.trim().lowercase(Locale.US).startsWith("alnemex/push-")) return null

        val payload = AlneMexChatPayload.parse(message.payload)
        if (!AlneMexReadReceiptPayload.isReceiptEligible(message.direction, message.txId, payload)) return null

        // An attachment message qualifies only once the caller passes attachmentReadyForDisplay as
        // true; the parameter defaults to false.
        val shouldSendReceived = AlneMexReadReceiptPayload.shouldSendReceivedOnBottomDisplay(payload) ||
            (
                attachmentReadyForDisplay &&
                    AlneMexReadReceiptPayload.requiresAttachmentLoadBeforeReceived(payload)
            )
        if (!shouldSendReceived) return null

        return AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId)
    }
}
