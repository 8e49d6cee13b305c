package com.alnemex.android.db

import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import java.util.Locale

/**
 * The chat payload a projected row stands for, rebuilt from its typed columns. Relay access
 * (download URL, key, relay credentials) comes from [transport] only when it belongs to the row's
 * current revision.
 */
fun TimelinePayloadPresentationEntity.toParsedChatPayload(
    transport: TimelineAttachmentTransportEntity? = null,
): ParsedAlneMexChatPayload {
    val currentTransport = transport?.takeIf {
        it.sourceKind == sourceKind && it.sourceId == sourceId && it.sourceRevision == sourceRevision
    }
    return ParsedAlneMexChatPayload(
        raw = "",
        type = semanticType,
        kind = chatPayloadKindOf(this),
        displayText = displayText.orEmpty(),
        payloadType = transportPayloadType,
        fileId = fileId,
        fileName = fileName,
        mimeType = mimeType,
        caption = caption,
        sizeBytes = sizeBytes,
        downloadUrl = currentTransport?.downloadUrl,
        keyBase64 = currentTransport?.keyBase64,
        sha256Hex = sha256Hex,
        fileExtension = fileExtension,
        relayUser = currentTransport?.relayUser,
        relayPassword = currentTransport?.relayPassword,
        durationSeconds = durationSeconds,
        qualityTier = qualityTier,
        targetTxId = targetTxId,
        targetAttachmentId = targetAttachmentId,
        targetAttachmentIndex = targetAttachmentIndex,
        targetAttachmentType = targetAttachmentType,
        quotedText = quotedText,
        quotedAttachmentKind = quotedAttachmentKind,
        quotedAttachmentName = quotedAttachmentName,
        quotedSenderAddress = quotedSenderAddress,
        quotedCreatedAtMillis = quotedCreatedAtMillis,
        quotedDurationSeconds = quotedDurationSeconds,
        reactionEmoji = reactionEmoji,
        reactionOp = reactionOperation,
        editedText = editedText,
    )
}

fun toParsedChatPayload(presentation: TimelinePayloadPresentationEntity): ParsedAlneMexChatPayload =
    presentation.toParsedChatPayload()

private fun chatPayloadKindOf(presentation: TimelinePayloadPresentationEntity): AlneMexChatPayloadKind {
    if (presentation.transportPayloadType.trim().lowercase(Locale.ROOT).startsWith("alnemex/internal")) {
        return AlneMexChatPayloadKind.Internal
    }
    return when (presentation.presentationKind.trim().lowercase(Locale.ROOT)) {
        "image" -> AlneMexChatPayloadKind.Image
        "video" -> AlneMexChatPayloadKind.Video
        "audio" -> AlneMexChatPayloadKind.Audio
        "file", "pdf" -> AlneMexChatPayloadKind.File
        "reaction" -> AlneMexChatPayloadKind.Reaction
        "payment" -> AlneMexChatPayloadKind.Payment
        else -> if (presentation.targetTxId != null && presentation.quotedText != null) {
            AlneMexChatPayloadKind.Reply
        } else {
            AlneMexChatPayloadKind.Text
        }
    }
}
