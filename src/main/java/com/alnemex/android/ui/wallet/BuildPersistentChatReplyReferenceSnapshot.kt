package com.alnemex.android.ui.wallet

import android.content.Context
import android.util.Base64
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot

/**
 * The quoted part of a direct-chat reply, small enough to persist with a draft or job: the
 * target's transaction id, preview text, sender, time, attachment kind and name, and the loaded
 * preview as a thumbnail when it fits the 32 KiB persisted limit. Throws without a txId.
 */
internal fun buildPersistentChatReplyReferenceSnapshot(
    context: Context,
    message: MessageEntity,
    attachmentState: AttachmentBubbleState?,
): AlneMexReplyReferenceSnapshot {
    val targetTxId = checkNotNull(message.txId?.trim()?.takeIf(String::isNotEmpty)) { "reply_target_without_txid" }
    val parsed = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
    val attachment = parsed?.takeIf {
        it.kind == AlneMexChatPayloadKind.Image || it.kind == AlneMexChatPayloadKind.Video ||
            it.kind == AlneMexChatPayloadKind.Audio || it.kind == AlneMexChatPayloadKind.File
    }
    val thumbnail = attachmentState?.previewBytes
        ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        ?.takeIf { it.length <= 32 * 1024 }
    return AlneMexReplyReferenceSnapshot(
        targetTxId = targetTxId,
        quotedText = message.overviewPreviewText ?: parsed?.displayText,
        quotedAttachmentKind = attachment?.kind?.name?.lowercase(),
        quotedAttachmentName = attachment?.fileName,
        quotedSenderAddress = message.senderAddress,
        quotedCreatedAtMillis = message.createdAtMillis,
        quotedDurationSeconds = attachment?.durationSeconds,
        quotedThumbnailBase64 = thumbnail,
    )
}
