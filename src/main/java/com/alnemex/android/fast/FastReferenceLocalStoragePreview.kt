/*
 * Converts a raw chat payload into the text kept in local storage. Plain messages become their
 * trimmed, length-capped display text. Replies are rebuilt as reply payloads with shortened text,
 * and their quoted fields are carried over unchanged. A payload that cannot be parsed, or whose
 * display text is blank, gives null.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexChatPayload

internal object FastReferenceLocalStoragePreview {
    fun storageTextForPayload(payload: String): String? {
        val parsedPayload = runCatching { AlneMexChatPayload.parse(payload) }.getOrNull()
            ?: return null
        // Stored text is capped at 4096 characters
        val safeDisplayText = parsedPayload.displayText
            .trim()
            .takeIf(String::isNotEmpty)
            ?.take(4096)
            ?: return null
        // For example, 5000 characters of text are first cut to 4096, and a reply then keeps only
        // its first 220.
        if (!parsedPayload.hasReplyReference) {
            return safeDisplayText
        }
        // Replies keep at most 220 characters of their own text
        return AlneMexChatPayload.buildReplyPayload(
            targetTxId = parsedPayload.targetTxId.orEmpty(),
            text = safeDisplayText.take(220),
            quotedText = parsedPayload.quotedText,
            quotedAttachmentKind = parsedPayload.quotedAttachmentKind,
            quotedAttachmentName = parsedPayload.quotedAttachmentName,
            quotedSenderAddress = parsedPayload.quotedSenderAddress,
            quotedCreatedAtMillis = parsedPayload.quotedCreatedAtMillis,
            quotedDurationSeconds = parsedPayload.quotedDurationSeconds,
            quotedThumbnailBase64 = parsedPayload.quotedThumbnailBase64,
        )
    }
}
