/*
 * Groups a chat message, its timeline payload presentation and an optional compact thumbnail,
 * which defaults to null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

/**
 * As a data class, equals, hashCode and copy cover all three fields.
 */
data class ChatAttachmentOpenRequest(
    val message: MessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val sqlThumbnail: SqlCompactBitmap? = null
)
