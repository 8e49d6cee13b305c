package com.alnemex.android.protocol

import java.util.Locale
import org.json.JSONObject

/**
 * When a message earns a receipt, and the payload that carries one. Text-like messages count as
 * received when shown and as read when shown or opened; media first has to load, and counts as read
 * once consumed or, for images and videos, once its preview was shown.
 */
object AlneMexReadReceiptPayload {
    const val type = "read_receipt_v1"

    fun build(messageId: String, state: AlneMexReadReceiptState): String {
        val target = requireNotNull(normalizedTargetTxId(messageId)) { "Receipt target is required." }
        return JSONObject()
            .put("type", type)
            .put("targetTxId", target)
            .put("state", state.wireValue)
            .toString()
    }

    fun normalizedTargetTxId(value: String?): String? =
        value?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }

    fun isReceiptEligible(direction: String, txId: String?, payload: ParsedAlneMexChatPayload): Boolean =
        direction.trim().equals("inbound", ignoreCase = true) &&
            normalizedTargetTxId(txId) != null &&
            !payload.isInternal

    // Inline files travel inside the message, so only referenced media has to load first.
    fun requiresAttachmentLoadBeforeReceived(payload: ParsedAlneMexChatPayload): Boolean =
        payload.isMedia && payload.inlineContentBase64.isNullOrBlank()

    fun shouldSendReceivedOnBottomDisplay(payload: ParsedAlneMexChatPayload): Boolean =
        !payload.isInternal && !requiresAttachmentLoadBeforeReceived(payload)

    fun requiresPreviewDisplay(payload: ParsedAlneMexChatPayload): Boolean =
        payload.kind == AlneMexChatPayloadKind.Image || payload.kind == AlneMexChatPayloadKind.Video

    fun shouldSendReadReceipt(payload: ParsedAlneMexChatPayload, trigger: AlneMexReadReceiptTrigger): Boolean =
        when {
            payload.isInternal -> false
            payload.isMedia -> trigger == AlneMexReadReceiptTrigger.Consumed ||
                (trigger == AlneMexReadReceiptTrigger.PreviewDisplayed && requiresPreviewDisplay(payload))
            else -> trigger == AlneMexReadReceiptTrigger.Display || trigger == AlneMexReadReceiptTrigger.Open
        }

    // The trigger a message shown at the bottom of the chat reads with, or null when showing it is not enough.
    fun bottomDisplayReadTrigger(payload: ParsedAlneMexChatPayload): AlneMexReadReceiptTrigger? =
        AlneMexReadReceiptTrigger.Display.takeIf { shouldSendReadReceipt(payload, it) }
}
