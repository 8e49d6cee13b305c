/*
 * Turns a stored message, its receipt and its outbox entry into the send state a chat row shows.
 * buildChatMessageSendState asks ChatReceiptLifecycleEngine for a lifecycle state and returns
 * early with no label for inbound messages. For other messages it maps the lifecycle stage onto
 * ChatMessageSendStage and picks a localized label. Broadcasting and Stale get fixed texts, and
 * the other stages get their label from AlneMexOutboundDeliveryStatus.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexOutboundDeliveryState
import com.alnemex.android.protocol.AlneMexOutboundDeliveryStatus
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.Locale

/**
 * label is null only for inbound rows; states built through outboundState always carry a label.
 */
data class ChatMessageSendState(
    val stage: ChatMessageSendStage,
    val label: String?,
    val hasTxId: Boolean,
    val receiptOpen: Boolean,
    val receiptComplete: Boolean,
    val outboxStatus: String?,
) {
    val isOutbound: Boolean
        get() = stage != ChatMessageSendStage.Inbound
}

internal fun buildChatMessageSendState(
    message: MessageEntity,
    parsedPayload: ParsedAlneMexChatPayload,
    receipt: MessageReceiptEntity?,
    outboxMessage: OutboxMessageEntity?,
): ChatMessageSendState {
    // A missing receipt or outbox entry reaches the engine as a null state or status.
    val lifecycleState = ChatReceiptLifecycleEngine.stateFor(
        direction = message.direction,
        txId = message.txId,
        receiptState = receipt?.state,
        outboxStatus = outboxMessage?.status,
    )
    // Inbound rows get both receipt flags forced to false whatever the lifecycle reports, and no
    // delivery status is computed.
    if (lifecycleState.stage == ChatReceiptLifecycleStage.Inbound) {
        return ChatMessageSendState(
            stage = ChatMessageSendStage.Inbound,
            label = null,
            hasTxId = lifecycleState.hasTxId,
            receiptOpen = false,
            receiptComplete = false,
            outboxStatus = lifecycleState.outboxStatus,
        )
    }
    // Built from the normalized tx id and canonical receipt, not the raw message fields, and built
    // before the stage is known to need it.
    val deliveryState = AlneMexOutboundDeliveryStatus.state(
        message = lifecycleState.normalizedTxId,
        receipt = lifecycleState.canonicalReceipt,
    )

    return outboundState(
        stage = lifecycleState.toSendStage(),
        label = lifecycleState.label(parsedPayload, deliveryState),
        hasTxId = lifecycleState.hasTxId,
        receiptOpen = lifecycleState.receiptOpen,
        receiptComplete = lifecycleState.receiptComplete,
        outboxStatus = lifecycleState.outboxStatus,
    )
}

/**
 * Maps each stage one to one, renaming Delivered to ReceiptDelivered and Complete to ReceiptRead.
 * The when has no else, so a new lifecycle stage must be mapped here before this compiles.
 */
private fun ChatReceiptLifecycleState.toSendStage(): ChatMessageSendStage =
    when (stage) {
        ChatReceiptLifecycleStage.Inbound -> ChatMessageSendStage.Inbound
        ChatReceiptLifecycleStage.LocalPending -> ChatMessageSendStage.LocalPending
        ChatReceiptLifecycleStage.Broadcasting -> ChatMessageSendStage.Broadcasting
        ChatReceiptLifecycleStage.Stale -> ChatMessageSendStage.Stale
        ChatReceiptLifecycleStage.TxConfirmed -> ChatMessageSendStage.TxConfirmed
        ChatReceiptLifecycleStage.Delivered -> ChatMessageSendStage.ReceiptDelivered
        ChatReceiptLifecycleStage.Complete -> ChatMessageSendStage.ReceiptRead
    }

private fun ChatReceiptLifecycleState.label(
    parsedPayload: ParsedAlneMexChatPayload,
    deliveryState: AlneMexOutboundDeliveryState,
): String =
    when (stage) {
        ChatReceiptLifecycleStage.Broadcasting ->
            alnemexText("Wird gesendet")
        ChatReceiptLifecycleStage.Stale ->
            if (outboxStatus?.trim()?.lowercase(Locale.ROOT) == "paused_liquidity") {
                alnemexText("Warte auf Sende-Liquiditaet")
            } else {
                alnemexText("Nicht gesendet")
            }
        ChatReceiptLifecycleStage.TxConfirmed ->
            AlneMexOutboundDeliveryStatus.label(
                state = deliveryState,
                parsedPayload = parsedPayload,
            )
        // These stages take their label from the same delivery status as TxConfirmed.
        ChatReceiptLifecycleStage.Inbound,
        ChatReceiptLifecycleStage.LocalPending,
        ChatReceiptLifecycleStage.Delivered,
        ChatReceiptLifecycleStage.Complete,
        -> AlneMexOutboundDeliveryStatus.label(
            state = deliveryState,
            parsedPayload = parsedPayload,
        )
    }

/**
 * Takes a non-null label, so every outbound state is built with text to show.
 */
private fun outboundState(
    stage: ChatMessageSendStage,
    label: String,
    hasTxId: Boolean,
    receiptOpen: Boolean,
    receiptComplete: Boolean,
    outboxStatus: String?,
): ChatMessageSendState =
    ChatMessageSendState(
        stage = stage,
        label = label,
        hasTxId = hasTxId,
        receiptOpen = receiptOpen,
        receiptComplete = receiptComplete,
        outboxStatus = outboxStatus,
    )
