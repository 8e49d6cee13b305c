/*
 * Builds a scripted on-device smoke test for chat receipts, with one plan for each payload case.
 * For each case, planFor makes a sample payload, parses it and wraps it in an inbound
 * MessageEntity. It then asks ChatReceiptRegressionMatrix for the expected receipt events. Those
 * events are turned into two ordered runs of ChatReceiptDeviceSmokeStep: steps where Android
 * receives, then steps where Android sends. Each step records its direction, a localized title,
 * the expected sender label or receipt state, and whether a peer device is needed.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexOutboundDeliveryStatus
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object ChatReceiptDeviceSmokePlanner {
    /**
     * Follows the declaration order of ChatReceiptSmokePayloadCase.entries, so adding an enum case
     * adds a plan here without further changes.
     */
    fun defaultPlans(): List<ChatReceiptDeviceSmokePlan> =
        ChatReceiptSmokePayloadCase.entries.map(::planFor)

    fun planFor(payloadCase: ChatReceiptSmokePayloadCase): ChatReceiptDeviceSmokePlan {
        val payload = smokePayload(payloadCase)
        val parsedPayload = AlneMexChatPayload.parse(payload)
        val message = smokeInboundMessage(payloadCase, payload)
        // The expectation is derived from the inbound message and parsed payload, so both step
        // lists below share the same smoke steps for this case.
        val expectation = ChatReceiptRegressionMatrix.expectationFor(message, parsedPayload)
        return ChatReceiptDeviceSmokePlan(
            payloadCase = payloadCase,
            steps = buildList {
                // Receiver steps go before sender steps in the plan.
                addAll(receiverSteps(payloadCase, expectation))
                addAll(senderSteps(payloadCase, parsedPayload, expectation))
            },
        )
    }

    private fun receiverSteps(
        payloadCase: ChatReceiptSmokePayloadCase,
        expectation: ChatReceiptRegressionExpectation,
    ): List<ChatReceiptDeviceSmokeStep> = buildList {
        // The opening step only has the peer send the payload, so it carries no expected label,
        // state or source event.
        add(
            ChatReceiptDeviceSmokeStep(
                direction = ChatReceiptSmokeDirection.AndroidReceives,
                payloadCase = payloadCase,
                title = alnemexText("Peer sendet %s an Android", payloadCase.label),
                expectedSenderLabel = null,
                expectedReceiptState = null,
                boundary = ChatReceiptSmokeBoundary.RequiresPeerDevice,
                sourceEvent = null,
            ),
        )
        // Each expected event becomes one Android-only step in the order the expectation lists
        // them. Its expected receipt state may be null.
        expectation.smokeSteps.forEach { step ->
            add(
                ChatReceiptDeviceSmokeStep(
                    direction = ChatReceiptSmokeDirection.AndroidReceives,
                    payloadCase = payloadCase,
                    title = receiverStepTitle(payloadCase, step.event),
                    expectedSenderLabel = null,
                    expectedReceiptState = step.expectedState,
                    boundary = ChatReceiptSmokeBoundary.AndroidOnly,
                    sourceEvent = step.event,
                ),
            )
        }
    }

    private fun senderSteps(
        payloadCase: ChatReceiptSmokePayloadCase,
        parsedPayload: ParsedAlneMexChatPayload,
        expectation: ChatReceiptRegressionExpectation,
    ): List<ChatReceiptDeviceSmokeStep> = buildList {
        add(
            ChatReceiptDeviceSmokeStep(
                direction = ChatReceiptSmokeDirection.AndroidSends,
                payloadCase = payloadCase,
                title = alnemexText("Android sendet %s", payloadCase.label),
                expectedSenderLabel = AlneMexOutboundDeliveryStatus.label(
                    AlneMexOutboundDeliveryStatus.state("tx", null),
                    parsedPayload,
                ),
                expectedReceiptState = null,
                boundary = ChatReceiptSmokeBoundary.AndroidOnly,
                sourceEvent = null,
            ),
        )
        expectation.smokeSteps
            .filter { it.expectedState != null }
            .forEach { step ->
                add(
                    ChatReceiptDeviceSmokeStep(
                        direction = ChatReceiptSmokeDirection.AndroidSends,
                        payloadCase = payloadCase,
                        title = senderStepTitle(payloadCase, step.event),
                        expectedSenderLabel = AlneMexOutboundDeliveryStatus.label(
                            AlneMexOutboundDeliveryStatus.state(
                                "tx",
                                step.expectedState?.wireValue,
                            ),
                            parsedPayload,
                        ),
                        expectedReceiptState = step.expectedState,
                        boundary = ChatReceiptSmokeBoundary.RequiresPeerDevice,
                        sourceEvent = step.event,
                    ),
                )
            }
    }

    private fun receiverStepTitle(
        payloadCase: ChatReceiptSmokePayloadCase,
        event: ChatReceiptSmokeEvent,
    ): String = when (event) {
        ChatReceiptSmokeEvent.InboundSynced -> alnemexText("Android synchronisiert %s und sendet zugestellt", payloadCase.label)
        ChatReceiptSmokeEvent.BottomDisplayed -> alnemexText("Android zeigt Chat unten sichtbar an")
        ChatReceiptSmokeEvent.AttachmentConsumed -> alnemexText("Android oeffnet %s", payloadCase.label)
        ChatReceiptSmokeEvent.VoicePlayedPastHalf -> alnemexText("Android spielt Voice ueber die Haelfte")
    }

    private fun senderStepTitle(
        payloadCase: ChatReceiptSmokePayloadCase,
        event: ChatReceiptSmokeEvent,
    ): String = when (event) {
        ChatReceiptSmokeEvent.InboundSynced -> alnemexText("Peer synchronisiert %s", payloadCase.label)
        ChatReceiptSmokeEvent.BottomDisplayed -> alnemexText("Peer zeigt Chat unten sichtbar an")
        ChatReceiptSmokeEvent.AttachmentConsumed -> alnemexText("Peer oeffnet %s", payloadCase.label)
        ChatReceiptSmokeEvent.VoicePlayedPastHalf -> alnemexText("Peer spielt Voice ueber die Haelfte")
    }

    private fun smokeInboundMessage(
        payloadCase: ChatReceiptSmokePayloadCase,
        payload: String,
    ): MessageEntity {
        // The payload is parsed again here, only to fill in the payload type of the message.
        val parsed = AlneMexChatPayload.parse(payload)
        return MessageEntity(
            payloadCase.ordinal + 1L,
            "smoke_peer",
            "kaspa:qsmokepeer",
            payload,
            parsed.payloadType,
            "inbound",
            "smoke-tx-${payloadCase.name.lowercase()}",
            1_000L + payloadCase.ordinal,
        )
    }

    private fun smokePayload(payloadCase: ChatReceiptSmokePayloadCase): String =
        when (payloadCase) {
            ChatReceiptSmokePayloadCase.Text -> "Hallo Smoke"
            ChatReceiptSmokePayloadCase.Image -> AlneMexChatPayload.buildInlineFilePayload(
                "smoke.jpg",
                "image/jpeg",
                byteArrayOf(1, 2, 3),
            )
            ChatReceiptSmokePayloadCase.Video -> AlneMexChatPayload.buildInlineFilePayload(
                "smoke.mp4",
                "video/mp4",
                byteArrayOf(1, 2, 3),
            )
            ChatReceiptSmokePayloadCase.File -> AlneMexChatPayload.buildInlineFilePayload(
                "smoke.pdf",
                "application/pdf",
                byteArrayOf(1, 2, 3),
            )
            ChatReceiptSmokePayloadCase.Voice -> AlneMexChatPayload.buildInlineFilePayload(
                "smoke.m4a",
                "audio/mp4",
                byteArrayOf(1, 2, 3),
            )
        }

    /**
     * Localized through alnemexText and used inside step titles via the %s placeholders.
     */
    private val ChatReceiptSmokePayloadCase.label: String
        get() = when (this) {
            ChatReceiptSmokePayloadCase.Text -> alnemexText("Text")
            ChatReceiptSmokePayloadCase.Image -> alnemexText("Bild")
            ChatReceiptSmokePayloadCase.Video -> alnemexText("Video")
            ChatReceiptSmokePayloadCase.File -> alnemexText("Datei")
            ChatReceiptSmokePayloadCase.Voice -> alnemexText("Voice")
        }
}
