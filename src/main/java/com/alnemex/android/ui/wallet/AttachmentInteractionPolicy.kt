/*
 * Turns a parsed chat payload, its message id and the current voice playback state into an
 * interaction plan. Non-media payloads yield None, audio toggles playback for that message, and
 * every other media kind opens the attachment.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

internal object AttachmentInteractionPolicy {
    fun plan(
        payload: ParsedAlneMexChatPayload,
        messageId: Long,
        voicePlaybackState: VoicePlaybackState,
    ): AttachmentInteractionPlan {
        if (!payload.isMedia) {
            return AttachmentInteractionPlan(AttachmentInteractionKind.None, null, null)
        }
        if (payload.kind == AlneMexChatPayloadKind.Audio) {
            // Stop is chosen only when this exact message is the one marked playing; another
            // message playing, or this one with isPlaying false, leads to Start.
            if (voicePlaybackState.messageId == messageId && voicePlaybackState.isPlaying) {
                // Stopping carries no receipt actions, so it never reports the attachment as
                // received or consumed.
                return AttachmentInteractionPlan(AttachmentInteractionKind.StopVoicePlayback, null, null)
            }
            // Both receipt actions come from ChatReceiptStatePolicy and may be null for a given
            // payload.
            return AttachmentInteractionPlan(
                kind = AttachmentInteractionKind.StartVoicePlayback,
                receivedAction = ChatReceiptStatePolicy.receivedAttachmentAction(payload),
                consumedAction = ChatReceiptStatePolicy.consumedAttachmentAction(payload),
            )
        }
        return AttachmentInteractionPlan(
            kind = AttachmentInteractionKind.OpenAttachment,
            receivedAction = ChatReceiptStatePolicy.receivedAttachmentAction(payload),
            consumedAction = ChatReceiptStatePolicy.consumedAttachmentAction(payload),
        )
    }
}
