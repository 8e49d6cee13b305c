package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * Kotlin evaluates default arguments in declaration order, so presentationId must stay declared
 * before mediaPreviewIdentity. Passing an explicit presentationId also changes the default preview
 * identity.
 */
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
     * Derived from sendState alone, not from message.
     */
    val isOutbound: Boolean
        get() = sendState.isOutbound
}
