/*
 * Describes one fullscreen SQL gallery entry as an immutable value carrying its message, media
 * kind, reactions, presentation and thumbnails.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

data class FullscreenSqlGalleryItem(
    val identity: FullscreenSqlMediaIdentity,
    val messageId: Long,
    val createdAtMillis: Long,
    val mimeType: String,
    val title: String,
    val isVideo: Boolean,
    val isPdf: Boolean,
    val reactions: List<ChatReactionModel>,
    val mediaWidthPx: Int? = null,
    val mediaHeightPx: Int? = null,
    val sqlThumbnail: SqlCompactBitmap?,
    val presentation: TimelinePayloadPresentationEntity,
    val pageSqlThumbnail: SqlCompactBitmap? = null,
)
