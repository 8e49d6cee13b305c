/*
 * Holds a group timeline row with its parsed payload, bitmaps, media size, sender key, direction,
 * targets, content type, display text and link preview already resolved alongside the stored
 * message.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * As a data class, two rows are equal only when every field is equal, with bitmaps compared by
 * their own equals.
 */
internal data class GroupTimelinePreparedRow(
    val message: GroupMessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val parsedPayload: ParsedAlneMexChatPayload?,
    val mediaBitmap: SqlCompactBitmap?,
    val quoteBitmap: SqlCompactBitmap?,
    val mediaWidthPx: Int?,
    val mediaHeightPx: Int?,
    val hasExactAttachmentRemoteReference: Boolean,
    val hasExactAttachmentRemoteCredentials: Boolean,
    val senderAddressKey: String,
    val isOutbound: Boolean,
    val targetIds: List<String>,
    val replyTargetId: String?,
    val contentType: String,
    val displayText: String,
    val linkPreview: ChatLinkPreviewModel?,
)
