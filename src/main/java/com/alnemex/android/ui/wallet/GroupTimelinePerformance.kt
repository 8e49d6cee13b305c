/*
 * Supports a group chat timeline with pure helper functions that share no state. One helper picks
 * which visible inbound messages count as read, and another maps a message to a content-type
 * string. A third builds preview requests for images, videos and PDFs, and a fourth decides
 * whether a preview disk cache prune is due. Read candidates are matched by groupMessageLazyKey,
 * so the visible-key set must be built with that same function.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.Locale

internal fun visibleGroupReadCandidates(
    messages: List<GroupMessageEntity>,
    sufficientlyVisibleKeys: Set<String>,
): List<GroupMessageEntity> {
    // Returns early so that nothing is filtered when no messages or no rows are visible.
    if (messages.isEmpty() || sufficientlyVisibleKeys.isEmpty()) return emptyList()
    return messages.filter { message ->
        groupMessageLazyKey(message.id) in sufficientlyVisibleKeys &&
            isUserFacingInboundGroupMessage(message)
    }
}

internal fun groupTimelineContentType(
    message: GroupMessageEntity,
    payload: ParsedAlneMexChatPayload?,
): String {
    return when {
        message.isSystem -> "group_system"
        payload == null -> "group_text"
        payload.kind == AlneMexChatPayloadKind.Image -> "group_image"
        payload.kind == AlneMexChatPayloadKind.Video -> "group_video"
        payload.kind == AlneMexChatPayloadKind.Audio -> "group_voice"
        payload.kind == AlneMexChatPayloadKind.File -> "group_file"
        payload.kind == AlneMexChatPayloadKind.Reply -> "group_reply"
        payload.kind == AlneMexChatPayloadKind.Payment -> "group_payment"
        else -> "group_text"
    }
}

internal fun groupTimelinePreviewRequest(
    message: GroupMessageEntity,
    payload: ParsedAlneMexChatPayload,
    attachmentState: AttachmentBubbleState?,
): GroupTimelinePreviewRequest? {
    // A File counts as a PDF if either its MIME type contains "pdf" or its name ends in ".pdf",
    // ignoring case; with mimeType null and fileName "Report.PDF" this is true.
    val pdfPreview = payload.kind == AlneMexChatPayloadKind.File && (
        payload.mimeType?.contains("pdf", ignoreCase = true) == true ||
            payload.fileName?.endsWith(".pdf", ignoreCase = true) == true
        )
    if (
        payload.kind != AlneMexChatPayloadKind.Image &&
        payload.kind != AlneMexChatPayloadKind.Video &&
        !pdfPreview
    ) {
        return null
    }
    val localPath = attachmentState?.localPath?.trim()?.takeIf { it.isNotEmpty() }
    val previewPath = attachmentState?.previewPath?.trim()?.takeIf { it.isNotEmpty() }
    val previewBytes = attachmentState?.previewBytes?.takeIf { it.isNotEmpty() }
    // Joins the trimmed, non-blank fields in the order fileId, downloadUrl, fileName, mimeType
    // with "|", and drops blank ones; with only fileId "f1" and mimeType "image/png" the result is
    // "f1|image/png".
    val descriptor = listOf(
        payload.fileId,
        payload.downloadUrl,
        payload.fileName,
        payload.mimeType,
    ).mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }.joinToString(separator = "|")
    // The cache key is the trimmed, lowercased group id, the message id, the kind and the
    // descriptor, joined by colons, so a group id of " AbC" and one of "abc" give the same key.
    val key = buildString {
        append(message.groupId.trim().lowercase(Locale.US))
        append(':')
        append(message.id)
        append(':')
        append(payload.kind)
        append(':')
        append(descriptor)
    }
    // Takes the first locally available source: the local path, then the preview path, then the
    // byte count plus content hash; it falls back to "persistent" when none is present.
    val fallbackIdentity = when {
        localPath != null -> "local:$localPath"
        previewPath != null -> "preview-path:$previewPath"
        previewBytes != null -> "preview:${previewBytes.size}:${previewBytes.contentHashCode()}"
        else -> "persistent"
    }
    return GroupTimelinePreviewRequest(
        cacheKey = key,
        sourceRevision = fallbackIdentity,
        kind = payload.kind,
        localPath = localPath,
        previewPath = previewPath,
        previewBytes = previewBytes,
        isPdf = pdfPreview,
    )
}

internal fun previewDiskCachePruneIsDue(
    lastPrunedAtMillis: Long,
    nowMillis: Long,
    minIntervalMillis: Long,
): Boolean {
    // A prune is due when it never ran (zero or less), when the clock went backwards, or when the
    // interval has passed; a negative interval counts as zero. With last 1000, now 5000 and
    // interval 3000, 4000 ≥ 3000 is due.
    return lastPrunedAtMillis <= 0L ||
        nowMillis < lastPrunedAtMillis ||
        nowMillis - lastPrunedAtMillis >= minIntervalMillis.coerceAtLeast(0L)
}

/** The lazy-list key of a group message row; timeline rows and visibility checks share it. */
internal fun groupMessageLazyKey(messageId: Long): String = "group_message_$messageId"

/** An inbound message from another member, not a system event. */
internal fun isUserFacingInboundGroupMessage(message: GroupMessageEntity): Boolean =
    !message.isSystem && message.direction == "inbound"
