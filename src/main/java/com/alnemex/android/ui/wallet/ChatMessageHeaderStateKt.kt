/*
 * Turns a chat row model or a stored fast message into the header and footer states for a message
 * row. The header picks an author label and passes the send state's label through as status.
 * Footers map a send stage or a status string to a short mark and a tone, and only outbound
 * messages get a mark. A media group gets one footer that reflects its least advanced message.
 */
@file:JvmName("ChatMessageHeaderStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity

internal fun buildChatMessageHeaderState(
    model: ChatMessageRowModel,
    timestampLabel: String,
    compactAddress: (String) -> String,
    inboundAuthorLabel: String? = null,
): ChatMessageHeaderState {
    // Outbound always shows "Du", even when a label is given; a null or blank inbound label falls
    // back to the sender address passed through compactAddress.
    val authorLabel = when {
        model.isOutbound -> "Du"
        inboundAuthorLabel == null -> compactAddress(model.message.senderAddress)
        else -> inboundAuthorLabel.takeIf { it.isNotBlank() } ?: compactAddress(model.message.senderAddress)
    }
    return ChatMessageHeaderState(
        authorLabel = authorLabel,
        timestampLabel = timestampLabel,
        statusLabel = model.sendState.label,
    )
}

internal fun buildChatMessageFooterState(
    model: ChatMessageRowModel,
    timestampLabel: String,
): ChatMessageFooterState {
    val statusMark = when {
        !model.isOutbound -> null
        else -> when (model.sendState.stage) {
            ChatMessageSendStage.LocalPending,
            ChatMessageSendStage.Broadcasting,
            -> "…"

            ChatMessageSendStage.Stale -> "!"
            ChatMessageSendStage.TxConfirmed -> "✓"
            ChatMessageSendStage.ReceiptDelivered,
            ChatMessageSendStage.ReceiptRead,
            -> "✓✓"
            // Reached only when an outbound model carries the Inbound stage; it then shows no
            // mark.
            ChatMessageSendStage.Inbound -> null
        }
    }
    // Tone depends only on the stage, not on direction, so rows without a mark still carry a tone.
    val tone = when (model.sendState.stage) {
        ChatMessageSendStage.Stale -> ChatMessageStatusMarkTone.Error
        ChatMessageSendStage.ReceiptRead -> ChatMessageStatusMarkTone.Read
        else -> ChatMessageStatusMarkTone.Muted
    }
    return ChatMessageFooterState(
        timestampLabel = timestampLabel,
        statusMark = statusMark,
        statusTone = tone,
    )
}

internal fun buildMediaGroupFooterState(
    models: List<ChatMessageRowModel>,
    timestampLabel: String,
): ChatMessageFooterState {
    // An empty group, or a group with any inbound message, gets no mark and a muted tone.
    if (models.isEmpty() || models.any { !it.isOutbound }) {
        return ChatMessageFooterState(
            timestampLabel = timestampLabel,
            statusMark = null,
            statusTone = ChatMessageStatusMarkTone.Muted,
        )
    }
    // The group mark follows the least advanced stage among its messages.
    val stages = models.map { it.sendState.stage }
    // Checks run from worst to best, so one Stale message shows "!" for the whole group. For
    // example, [ReceiptRead, ReceiptDelivered] fails the all-read test and shows a muted "✓✓",
    // while [TxConfirmed, ReceiptRead] shows "✓".
    return when {
        stages.any { it == ChatMessageSendStage.Stale } ->
            ChatMessageFooterState(timestampLabel = timestampLabel, statusMark = "!", statusTone = ChatMessageStatusMarkTone.Error)
        stages.all { it == ChatMessageSendStage.ReceiptRead } ->
            ChatMessageFooterState(timestampLabel = timestampLabel, statusMark = "✓✓", statusTone = ChatMessageStatusMarkTone.Read)
        stages.all {
            it == ChatMessageSendStage.ReceiptDelivered ||
                it == ChatMessageSendStage.ReceiptRead
        } -> ChatMessageFooterState(timestampLabel = timestampLabel, statusMark = "✓✓", statusTone = ChatMessageStatusMarkTone.Muted)
        stages.all {
            it == ChatMessageSendStage.TxConfirmed ||
                it == ChatMessageSendStage.ReceiptDelivered ||
                it == ChatMessageSendStage.ReceiptRead
        } -> ChatMessageFooterState(timestampLabel = timestampLabel, statusMark = "✓", statusTone = ChatMessageStatusMarkTone.Muted)
        else -> ChatMessageFooterState(timestampLabel = timestampLabel, statusMark = "…", statusTone = ChatMessageStatusMarkTone.Muted)
    }
}

internal fun buildFastMessageFooterState(
    message: FastMessageEntity,
    timestampLabel: String,
): ChatMessageFooterState {
    // Direction and status are trimmed and case-folded; any direction other than "outbound" counts
    // as inbound.
    val isOutbound = message.direction.trim().equals("outbound", ignoreCase = true)
    val normalizedStatus = message.status.trim().lowercase()
    // Tone follows the status alone, so an inbound "read" message still gets the Read tone.
    return ChatMessageFooterState(
        timestampLabel = timestampLabel,
        statusMark = if (!isOutbound) {
            null
        } else {
            // Unknown statuses show no mark.
            when (normalizedStatus) {
                "read" -> "✓✓"
                "delivered" -> "✓✓"
                "sent" -> "✓"
                "pending" -> "…"
                "failed" -> "!"
                else -> null
            }
        },
        statusTone = when (normalizedStatus) {
            "read" -> ChatMessageStatusMarkTone.Read
            "failed" -> ChatMessageStatusMarkTone.Error
            else -> ChatMessageStatusMarkTone.Muted
        },
    )
}
