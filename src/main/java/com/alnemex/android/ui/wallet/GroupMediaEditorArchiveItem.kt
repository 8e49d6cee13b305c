/*
 * Defines one archive row that joins a stored group message with its presentation entity, its
 * parsed payload and an optional bitmap, plus an editability check on the payload.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * Equality is structural, so overlay code compares bitmaps with `!=` and swaps only `mediaBitmap`
 * via `copy`.
 */
internal data class GroupMediaEditorArchiveItem(
    val stableKey: String,
    val message: GroupMessageEntity,
    val presentation: TimelinePayloadPresentationEntity,
    val payload: ParsedAlneMexChatPayload,
    val mediaBitmap: SqlCompactBitmap?,
)

/** Only images and PDFs can be opened in the media editor. */
internal fun groupMediaEditorArchivePayloadIsEditable(payload: ParsedAlneMexChatPayload): Boolean =
    payload.kind == AlneMexChatPayloadKind.Image || isPdfAttachment(payload.mimeType, payload.fileName)
