package com.alnemex.android.ui.wallet

import android.content.Context
import android.util.Base64
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/**
 * The quoted part of a direct reply: the target's transaction id, its text or attachment, sender,
 * time, voice length and the preview the bubble already shows. A message without a txId can't be
 * quoted on chain and throws.
 */
internal fun buildPersistentChatReplyReferenceSnapshot(
    context: Context,
    message: MessageEntity,
    attachmentState: AttachmentBubbleState?,
): AlneMexReplyReferenceSnapshot {
    val targetTxId = message.txId?.trim()?.takeIf { it.isNotEmpty() } ?: error("Message has no transaction id.")
    val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
    val attachmentKind = when (parsed?.kind) {
        AlneMexChatPayloadKind.Image -> "image"
        AlneMexChatPayloadKind.Video -> "video"
        AlneMexChatPayloadKind.Audio -> "voice"
        AlneMexChatPayloadKind.File -> if (isPdfAttachment(parsed.mimeType.orEmpty(), parsed.fileName.orEmpty())) "pdf" else "file"
        else -> null
    }
    return AlneMexReplyReferenceSnapshot(
        targetTxId = targetTxId,
        quotedText = (if (attachmentKind != null) parsed?.caption else parsed?.displayText)
            ?.trim()?.takeIf { it.isNotEmpty() } ?: message.overviewPreviewText,
        quotedAttachmentKind = attachmentKind,
        quotedAttachmentName = parsed?.fileName.takeIf { attachmentKind != null },
        quotedSenderAddress = message.senderAddress,
        quotedCreatedAtMillis = message.createdAtMillis,
        quotedDurationSeconds = parsed?.durationSeconds,
        quotedThumbnailBase64 = attachmentState?.previewBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
    )
}
