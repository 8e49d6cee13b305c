/*
 * Works out, for one chat message, what receipt behaviour a regression check should expect. The
 * parsed payload goes to the inbound received-receipt planner, the display receipt policy and the
 * attachment interaction policy. Their answers are combined into a
 * ChatReceiptRegressionExpectation. The same answers also decide which smoke steps are listed, so
 * the steps always agree with the flag and display action stored beside them. No state is kept
 * between calls.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.InboundReceivedReceiptPlanner
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object ChatReceiptRegressionMatrix {
    /**
     * Parses the stored payload text itself and delegates to the overload below; that overload
     * serves callers that already hold a parsed payload.
     */
    fun expectationFor(
        message: MessageEntity,
        voicePlaybackState: VoicePlaybackState = VoicePlaybackState(),
    ): ChatReceiptRegressionExpectation = expectationFor(
        message = message,
        parsedPayload = AlneMexChatPayload.parse(message.payload),
        voicePlaybackState = voicePlaybackState,
    )

    fun expectationFor(
        message: MessageEntity,
        parsedPayload: ParsedAlneMexChatPayload,
        voicePlaybackState: VoicePlaybackState = VoicePlaybackState(),
    ): ChatReceiptRegressionExpectation {
        val kind = parsedPayload.kind
        // The received flag depends only on the stored message, not on the parsed payload, and is
        // true exactly when the planner returns a target.
        val sendsReceivedAfterInboundSync = InboundReceivedReceiptPlanner.targetFor(message) != null
        // The read trigger comes from the same parsed payload; a null action here means no
        // BottomDisplayed step will be listed.
        val displayAction = ChatReceiptStatePolicy.displayedAction(
            payload = parsedPayload,
            readTrigger = AlneMexReadReceiptPayload.bottomDisplayReadTrigger(parsedPayload),
        )
        // Voice playback state reaches only the attachment plan and has no effect on the smoke
        // steps.
        val attachmentPlan = AttachmentInteractionPolicy.plan(
            payload = parsedPayload,
            messageId = message.id,
            voicePlaybackState = voicePlaybackState,
        )
        return ChatReceiptRegressionExpectation(
            kind = kind,
            sendsReceivedAfterInboundSync = sendsReceivedAfterInboundSync,
            displayAction = displayAction,
            attachmentPlan = attachmentPlan,
            smokeSteps = smokeStepsFor(
                parsedPayload = parsedPayload,
                sendsReceivedAfterInboundSync = sendsReceivedAfterInboundSync,
                displayAction = displayAction,
            ),
        )
    }

    /**
     * Steps are added in a fixed order: inbound sync, bottom display, then one consumption step.
     * The last two checks exclude each other by kind, so at most three steps result. Example: an
     * Audio payload with a planner target and a display action gives InboundSynced expecting
     * Received, BottomDisplayed expecting the action's state, then VoicePlayedPastHalf expecting
     * Read.
     */
    private fun smokeStepsFor(
        parsedPayload: ParsedAlneMexChatPayload,
        sendsReceivedAfterInboundSync: Boolean,
        displayAction: ChatReceiptStateAction?,
    ): List<ChatReceiptSmokeStep> = buildList {
        if (sendsReceivedAfterInboundSync) {
            add(
                ChatReceiptSmokeStep(
                    event = ChatReceiptSmokeEvent.InboundSynced,
                    expectedState = AlneMexReadReceiptState.Received,
                    note = alnemexText("Nach Sync/Push muss der Sender zugestellt sehen."),
                ),
            )
        }
        if (displayAction != null) {
            add(
                ChatReceiptSmokeStep(
                    event = ChatReceiptSmokeEvent.BottomDisplayed,
                    expectedState = displayAction.state,
                    note = alnemexText("Sichtbare Nachrichten unten triggern nur den passenden Display-Receipt."),
                ),
            )
        }
        // Media other than Audio is complete once opened; Audio is handled by the playback step
        // below instead.
        if (parsedPayload.isMedia && parsedPayload.kind != AlneMexChatPayloadKind.Audio) {
            add(
                ChatReceiptSmokeStep(
                    event = ChatReceiptSmokeEvent.AttachmentConsumed,
                    expectedState = AlneMexReadReceiptState.Read,
                    note = alnemexText("Nach Oeffnen/Ansehen ist der Medien-Receipt abgeschlossen."),
                ),
            )
        }
        if (parsedPayload.kind == AlneMexChatPayloadKind.Audio) {
            add(
                ChatReceiptSmokeStep(
                    event = ChatReceiptSmokeEvent.VoicePlayedPastHalf,
                    expectedState = AlneMexReadReceiptState.Read,
                    note = alnemexText("Voice wird erst nach mehr als halber Wiedergabe als abgehoert markiert."),
                ),
            )
        }
    }
}
