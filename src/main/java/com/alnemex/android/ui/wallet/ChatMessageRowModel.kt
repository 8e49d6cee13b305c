/*
 * Holds what one chat row needs to draw a message: the stored message, its parsed payload, send
 * state, text, preview, reactions and optional media data. The presentation id and media preview
 * key are filled in from the message and payload unless the caller passes them.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class ChatMessageRowModel(
    val message: MessageEntity,
    val parsedPayload: ParsedAlneMexChatPayload,
    val sendState: ChatMessageSendState,
    val bodyText: String,
    val linkPreview: ChatLinkPreviewModel?,
    val reactions: List<ChatReactionModel>,
    val specialState: ChatSpecialMessageState? = null,
    val mediaBitmap: SqlCompactBitmap? = null,
    val quoteBitmap: SqlCompactBitmap? = null,
    val mediaWidthPx: Int? = null,
    val mediaHeightPx: Int? = null,
    val hasExactAttachmentRemoteReference: Boolean? = null,
    val hasExactAttachmentRemoteCredentials: Boolean? = null,
    val sqlPresentation: TimelinePayloadPresentationEntity? = null,
    val pendingOutbox: PendingOutboxRowModel? = null,
    val presentationId: Long = message.timelinePresentationId(),
    val mediaPreviewIdentity: String = preparedMediaPreviewIdentity(parsedPayload, message, presentationId),
) {
    /**
     * True for every send stage except Inbound.
     */
    val isOutbound: Boolean
        get() = sendState.isOutbound
}

/**
 * Names one media preview: the row's presentation id plus the attachment's hash, or its file name
 * without one, so another attachment in the same row gets another identity.
 */
internal fun preparedMediaPreviewIdentity(
    payload: ParsedAlneMexChatPayload,
    message: MessageEntity,
    presentationId: Long,
): String {
    // A hash " AB12 " becomes "ab12". A blank or missing hash falls back to the trimmed file name.
    // With neither, the key ends in an empty segment.
    val content = payload.sha256Hex?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
        ?: payload.fileName?.trim().orEmpty()
    // The message id keeps keys apart when two messages share a presentation id.
    return "media:${message.id}:$presentationId:$content"
}
