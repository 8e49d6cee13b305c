/*
 * Builds per-step observations for chat receipt smoke plans from stored messages, receipts, outbox
 * rows and UI state. For each plan it picks the newest inbound and the newest outbound message
 * whose parsed payload matches the plan's case. It then looks up the outbound message's receipt by
 * its normalized tx id and its outbox row by conversation and creation time. Each step is
 * evaluated by its direction, and a step gets a map entry only when its observation is non-null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState

object ChatReceiptSmokeObservationBuilder {
    fun observationsFor(
        plans: List<ChatReceiptDeviceSmokePlan>,
        input: ChatReceiptSmokeObservationInput,
    ): Map<ChatReceiptSmokeStepKey, ChatReceiptSmokeStepObservation> {
        // Tx ids are trimmed and lowercased, and blank ids are dropped; if two receipts share an
        // id, toMap keeps the later one in list order.
        val receiptByTx = input.receipts
            .mapNotNull { receipt -> receipt.targetTxId.trim().lowercase().takeIf { it.isNotEmpty() }?.let { it to receipt } }
            .toMap()
        // associateBy keeps the last outbox row for each key, and a message only finds its row
        // when both share conversationId and createdAtMillis.
        val outboxByMessage = input.outboxMessages.associateBy { it.getLocalKey() }
        return buildMap {
            plans.forEach { plan ->
                val inbound = input.messages.latestMatching(plan.payloadCase, "inbound")
                val outbound = input.messages.latestMatching(plan.payloadCase, "outbound")
                // The tx id is normalized the same way as the receipt keys, so an id of "ABC "
                // matches a receipt stored as "abc".
                val outboundReceipt = outbound?.txId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(receiptByTx::get)
                val outboundOutbox = outbound?.getLocalKey()?.let(outboxByMessage::get)
                plan.steps.forEachIndexed { index, step ->
                    val key = ChatReceiptSmokeStepKey(plan.payloadCase, step.direction, index)
                    val observation = when (step.direction) {
                        ChatReceiptSmokeDirection.AndroidReceives -> inbound.receiverObservation(step, input)
                        ChatReceiptSmokeDirection.AndroidSends -> outbound.senderObservation(
                            step = step,
                            receipt = outboundReceipt,
                            outboxMessage = outboundOutbox,
                        )
                    }
                    if (observation != null) put(key, observation)
                }
            }
        }
    }

    /**
     * With no matching inbound message there is never an observation; a step with no source event
     * counts as done as soon as the message exists.
     */
    private fun MessageEntity?.receiverObservation(
        step: ChatReceiptDeviceSmokeStep,
        input: ChatReceiptSmokeObservationInput,
    ): ChatReceiptSmokeStepObservation? {
        val message = this ?: return null
        return when (step.sourceEvent) {
            null -> ChatReceiptSmokeStepObservation(completed = true)
            // This case always yields an observation, but it is completed only once the message
            // carries a non-blank tx id.
            ChatReceiptSmokeEvent.InboundSynced -> ChatReceiptSmokeStepObservation(
                observedReceiptState = AlneMexReadReceiptState.Received,
                completed = !message.txId.isNullOrBlank(),
            )
            // This case echoes the step's own expected state instead of a fixed one, and only for
            // messages shown at the bottom of the chat.
            ChatReceiptSmokeEvent.BottomDisplayed -> message.takeIf { it.id in input.displayedInboundMessageIds }
                ?.let { ChatReceiptSmokeStepObservation(observedReceiptState = step.expectedReceiptState, completed = true) }
            ChatReceiptSmokeEvent.AttachmentConsumed -> message.takeIf {
                // Either an explicit consume or a downloaded local file is enough to count the
                // attachment as read.
                it.id in input.consumedAttachmentMessageIds ||
                    input.attachmentStates[it.id]?.localPath?.isNotBlank() == true
            }?.let { ChatReceiptSmokeStepObservation(observedReceiptState = AlneMexReadReceiptState.Read, completed = true) }
            ChatReceiptSmokeEvent.VoicePlayedPastHalf -> message.takeIf {
                // This applies only when the tracked playback belongs to this message and the
                // policy judges its position far enough into the duration.
                input.voicePlaybackState.messageId == it.id &&
                    VoicePlaybackReceiptPolicy.shouldSendListenedReceipt(
                        input.voicePlaybackState.positionMillis,
                        input.voicePlaybackState.durationMillis,
                    )
            }?.let { ChatReceiptSmokeStepObservation(observedReceiptState = AlneMexReadReceiptState.Read, completed = true) }
        }
    }

    private fun MessageEntity?.senderObservation(
        step: ChatReceiptDeviceSmokeStep,
        receipt: MessageReceiptEntity?,
        outboxMessage: OutboxMessageEntity?,
    ): ChatReceiptSmokeStepObservation? {
        val message = this ?: return null
        val sendState = buildChatMessageSendState(
            message,
            AlneMexChatPayload.parse(message.payload),
            receipt,
            outboxMessage,
        )
        // A step without a source event reports the sender label and completes once the send state
        // has a tx id.
        if (step.sourceEvent == null) return ChatReceiptSmokeStepObservation(
            observedSenderLabel = sendState.label,
            completed = sendState.hasTxId,
        )
        // Receipt-driven steps need a stored receipt; with one present, other stages still yield a
        // completed observation whose receipt state is null.
        if (receipt == null) return null
        // Only delivered/read send stages map to a receipt state.
        val receiptState = when (sendState.stage) {
            ChatMessageSendStage.ReceiptDelivered -> AlneMexReadReceiptState.Received
            ChatMessageSendStage.ReceiptRead -> AlneMexReadReceiptState.Read
            else -> null
        }
        // The positional arguments are the label, the receipt state and the completed flag.
        return ChatReceiptSmokeStepObservation(sendState.label, receiptState, true)
    }

    // Newest message by creation time, ties broken by id.
    private fun List<MessageEntity>.latestMatching(
        payloadCase: ChatReceiptSmokePayloadCase,
        direction: String,
    ): MessageEntity? = asSequence()
        .filter { it.direction.trim().equals(direction, ignoreCase = true) }
        .filter { message -> payloadCase == AlneMexChatPayload.parse(message.payload).getSmokePayloadCase() }
        .maxWithOrNull(compareBy<MessageEntity> { it.createdAtMillis }.thenBy { it.id })
}
