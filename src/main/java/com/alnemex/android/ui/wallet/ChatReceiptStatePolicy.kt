/*
 * Decides which receipt state, if any, to report for a parsed chat payload at each moment:
 * display, receipt of an attachment, consumption, or preview display. Each method returns a
 * ChatReceiptStateAction, or null when nothing applies. Some of the payload rules come from
 * AlneMexReadReceiptPayload.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object ChatReceiptStatePolicy {
    fun displayedAction(
        payload: ParsedAlneMexChatPayload,
        readTrigger: AlneMexReadReceiptTrigger?
    ): ChatReceiptStateAction? {
        // Read wins over Received: Received is checked only when no trigger is given or when the
        // payload does not qualify for a read receipt with that trigger.
        if (readTrigger != null && AlneMexReadReceiptPayload.shouldSendReadReceipt(payload, readTrigger)) {
            return ChatReceiptStateAction(AlneMexReadReceiptState.Read, readTrigger)
        }
        if (AlneMexReadReceiptPayload.shouldSendReceivedOnBottomDisplay(payload)) {
            return ChatReceiptStateAction(
                state = AlneMexReadReceiptState.Received,
                trigger = AlneMexReadReceiptTrigger.Display
            )
        }
        return null
    }

    fun receivedAttachmentAction(payload: ParsedAlneMexChatPayload): ChatReceiptStateAction? {
        // Any media payload qualifies, with no further check.
        if (!payload.isMedia) return null
        return ChatReceiptStateAction(
            state = AlneMexReadReceiptState.Received,
            trigger = AlneMexReadReceiptTrigger.Display
        )
    }

    fun consumedAttachmentAction(payload: ParsedAlneMexChatPayload): ChatReceiptStateAction? {
        if (!payload.isMedia) return null
        return ChatReceiptStateAction(
            state = AlneMexReadReceiptState.Read,
            trigger = AlneMexReadReceiptTrigger.Consumed
        )
    }

    fun previewDisplayedAttachmentAction(payload: ParsedAlneMexChatPayload): ChatReceiptStateAction? {
        // Both conditions must hold, so a media payload that does not need a preview display
        // yields null.
        if (!payload.isMedia || !AlneMexReadReceiptPayload.requiresPreviewDisplay(payload)) return null
        return ChatReceiptStateAction(
            state = AlneMexReadReceiptState.Read,
            trigger = AlneMexReadReceiptTrigger.PreviewDisplayed
        )
    }
}
