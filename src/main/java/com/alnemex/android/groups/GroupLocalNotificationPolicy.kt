/*
 * Decides whether a stored group message should raise a local notification, and builds its preview
 * text. System messages, messages whose direction is not inbound, and internal payloads all yield
 * null. A payload counts as internal when its parsed kind is Internal or when either the stored or
 * the parsed payload type starts with the internal prefix. Every other message goes to the preview
 * formatter with the requested mode.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.push.AlneMexNotificationPreviewFormatter
import com.alnemex.android.push.AlneMexNotificationPreviewMode

import java.util.Locale

object GroupLocalNotificationPolicy {
    fun messageBody(
        message: GroupMessageEntity,
        previewMode: AlneMexNotificationPreviewMode = AlneMexNotificationPreviewMode.Detailed,
    ): String? {
        // Direction is compared case-insensitively, so "Inbound" passes while "outbound" or an
        // empty direction returns null.
        if (message.isSystem || !message.direction.equals("inbound", ignoreCase = true)) {
            return null
        }

        val parsed = AlneMexChatPayload.parse(message.payload)
        // Both type strings are trimmed and lowercased, so "  AlneMex/Internal/x" still matches
        // the prefix check below.
        val storedType = message.payloadType.trim().lowercase(Locale.ROOT)
        val parsedType = parsed.payloadType.trim().lowercase(Locale.ROOT)
        if (
            parsed.kind == AlneMexChatPayloadKind.Internal ||
            storedType.startsWith("alnemex/internal") ||
            parsedType.startsWith("alnemex/internal")
        ) {
            return null
        }
        return AlneMexNotificationPreviewFormatter.body(parsed, previewMode)
    }
}
