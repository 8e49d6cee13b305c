/*
 * Bundles an unsent outbox message with its parsed chat payload and display description. The
 * optional media and quote bitmaps, media pixel size and stored presentation data default to null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class PendingOutboxRowModel(
    val message: OutboxMessageEntity,
    val parsedPayload: ParsedAlneMexChatPayload,
    val description: String,
    val mediaBitmap: SqlCompactBitmap? = null,
    val quoteBitmap: SqlCompactBitmap? = null,
    val mediaWidthPx: Int? = null,
    val mediaHeightPx: Int? = null,
    val sqlPresentation: TimelinePayloadPresentationEntity? = null,
)
