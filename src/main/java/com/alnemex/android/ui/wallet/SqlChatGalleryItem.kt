/*
 * One chat gallery entry pairing a stored message with its timeline presentation, parsed payload
 * and optional compact bitmap, under a stable key.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class SqlChatGalleryItem(
    val stableKey: String,
    val message: MessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val payload: ParsedAlneMexChatPayload,
    val mediaBitmap: SqlCompactBitmap?,
)
