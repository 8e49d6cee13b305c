/*
 * Supplies the chooser title and the MIME type used when opening an attachment.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

internal object AttachmentOpenPolicy {
    fun chooserTitle(payload: ParsedAlneMexChatPayload): String {
        return when (payload.kind) {
            AlneMexChatPayloadKind.Image -> alnemexText("Foto ansehen")
            AlneMexChatPayloadKind.Video -> alnemexText("Video ansehen")
            AlneMexChatPayloadKind.File -> alnemexText("Datei oeffnen")
            else -> alnemexText("Anhang oeffnen")
        }
    }

    fun mimeType(payload: ParsedAlneMexChatPayload): String {
        return payload.mimeType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: when (payload.kind) {
                AlneMexChatPayloadKind.Image -> "image/*"
                AlneMexChatPayloadKind.Video -> "video/*"
                AlneMexChatPayloadKind.Audio -> "audio/*"
                else -> "application/octet-stream"
            }
    }
}
