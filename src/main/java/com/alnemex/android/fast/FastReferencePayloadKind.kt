/*
 * Maps a parsed attachment payload to a lowercase kind label: image, video or audio from the
 * payload kind, otherwise pdf or file.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

internal object FastReferencePayloadKind {
    fun fromParsedAttachment(payload: ParsedAlneMexChatPayload): String {
        return when {
            payload.kind == AlneMexChatPayloadKind.Image -> "image"
            payload.kind == AlneMexChatPayloadKind.Video -> "video"
            payload.kind == AlneMexChatPayloadKind.Audio -> "audio"
            // The kind is checked first, so an image named report.pdf still maps to image. A
            // missing file name counts as empty.
            payload.mimeType.equals("application/pdf", ignoreCase = true) ||
                (payload.fileName ?: "").endsWith(".pdf", ignoreCase = true) -> "pdf"
            else -> "file"
        }
    }
}
