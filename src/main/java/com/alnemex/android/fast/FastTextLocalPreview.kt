/*
 * Turns a raw chat payload into text for display or for local storage. Each method trims its input
 * and tries AlneMexChatPayload.parse, treating a parse exception as plain text. Internal payloads
 * are hidden from display by returning null. Display text is the parsed displayText when it is
 * non-blank, and otherwise the trimmed raw string, cut to 4096 characters.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

object FastTextLocalPreview {
    fun previewForPayload(payload: String): String? {
        val rawPayload = payload.trim()
        if (rawPayload.isBlank()) return null
        val parsed = runCatching { AlneMexChatPayload.parse(rawPayload) }.getOrNull()
        if (parsed?.kind == AlneMexChatPayloadKind.Internal) {
            return null
        }
        return (parsed?.displayText?.trim()?.ifEmpty { null } ?: rawPayload).take(4096)
    }

    fun localStorageTextForPayload(payload: String): String? {
        val rawPayload = payload.trim()
        if (rawPayload.isBlank()) return null
        val parsed = runCatching { AlneMexChatPayload.parse(rawPayload) }.getOrNull()
        // Internal, Reaction and Reply payloads are stored raw and untruncated; all others store
        // the display preview.
        return when (parsed?.kind) {
            AlneMexChatPayloadKind.Internal,
            AlneMexChatPayloadKind.Reaction,
            AlneMexChatPayloadKind.Reply,
            -> rawPayload
            else -> previewForPayload(rawPayload)
        }
    }

    /**
     * A null parse result maps to "text".
     */
    fun payloadKindForParsedPayload(parsed: ParsedAlneMexChatPayload?): String =
        if (parsed?.kind == AlneMexChatPayloadKind.Internal) "internal" else "text"

    fun displayTextForStoredPreview(storedPreview: String?): String? {
        val rawPreview = storedPreview?.trim()?.ifEmpty { null } ?: return null
        // The stored value is parsed again, so a raw Internal payload saved for storage displays
        // as null.
        val parsed = runCatching { AlneMexChatPayload.parse(rawPreview) }.getOrNull()
        if (parsed?.kind == AlneMexChatPayloadKind.Internal) {
            return null
        }
        return (parsed?.displayText?.trim()?.ifEmpty { null } ?: rawPreview).take(4096)
    }
}
