package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey
import com.alnemex.android.protocol.AlneMexChatPayloadKind

/**
 * One outbound media item of a timeline row that a local upload can hand off to: the row's lazy
 * key, the item's final row key ("message_<id>" or "fast_<fastMessageId>"), its media signature
 * and its creation time.
 */
internal data class MediaReplacementAnchor(
    val rowKey: String,
    val finalRowKey: String,
    val signature: String,
    val createdAtMillis: Long,
)

private val mediaPayloadKinds = setOf(
    AlneMexChatPayloadKind.Image,
    AlneMexChatPayloadKind.Video,
    AlneMexChatPayloadKind.Audio,
    AlneMexChatPayloadKind.File,
)

/** Media kind plus trimmed, lowercased file name, so an upload and its sent message agree. */
private fun mediaReplacementSignature(mimeType: String?, fileName: String?): String {
    val kind = when {
        isChatVideoAttachment(mimeType, fileName) -> "video"
        isPdfAttachment(mimeType, fileName) -> "pdf"
        mimeType?.startsWith("image/", ignoreCase = true) == true -> "image"
        mimeType?.startsWith("audio/", ignoreCase = true) == true -> "audio"
        else -> "file"
    }
    return "$kind:${fileName?.trim()?.lowercase().orEmpty()}"
}

internal fun mediaReplacementSignature(upload: ChatUploadProgressModel): String =
    mediaReplacementSignature(upload.mimeType, upload.fileName)

/** The row's outbound media items, each with the final row key its handoff is registered under. */
private fun outboundMediaItems(row: ChatTimelineRow): List<Pair<String, ChatMessageRowModel>> =
    when (row) {
        is ChatTimelineRow.DaySeparator -> emptyList()
        is ChatTimelineRow.Message -> listOf("message_${row.model.message.id}" to row.model)
        is ChatTimelineRow.MediaGroup -> row.models.map { "message_${it.message.id}" to it }
        is ChatTimelineRow.FastMessage -> listOf("fast_${row.model.fastMessage.fastMessageId}" to row.model.messageModel)
        is ChatTimelineRow.FastMediaGroup -> row.models.map { "fast_${it.fastMessage.fastMessageId}" to it.messageModel }
    }.filter { (_, model) -> model.isOutbound && model.parsedPayload.kind in mediaPayloadKinds }

internal fun outboundMediaReplacementItemAnchors(row: ChatTimelineRow): List<MediaReplacementAnchor> =
    outboundMediaItems(row).map { (finalRowKey, model) ->
        MediaReplacementAnchor(
            rowKey = row.lazyKey,
            finalRowKey = finalRowKey,
            signature = mediaReplacementSignature(model.parsedPayload.mimeType, model.parsedPayload.fileName),
            createdAtMillis = model.message.createdAtMillis,
        )
    }

/** The row's first outbound media item stands for the whole row. */
internal fun outboundMediaReplacementAnchor(row: ChatTimelineRow): MediaReplacementAnchor? =
    outboundMediaReplacementItemAnchors(row).firstOrNull()

internal fun finalMediaHandoffRowKeys(row: ChatTimelineRow): List<String> =
    outboundMediaItems(row).map { (finalRowKey, _) -> finalRowKey }

/**
 * A row can replace its upload bubble once every outbound media item can draw: non-visual media at
 * once, visual media with a live bitmap of its own, a same-revision overlay bitmap, or a handed-over
 * preview.
 */
internal fun isReadyForMediaReplacement(
    row: ChatTimelineRow,
    exactHandoffsByFinalRowKey: Map<String, ChatMediaUploadHandoffSnapshot>,
    bitmapOverlayForSource: (TimelinePresentationSourceKey) -> TimelinePresentationBitmapOverlay?,
): Boolean {
    val items = outboundMediaItems(row)
    if (items.isEmpty()) return false
    return items.all { (finalRowKey, model) ->
        val payload = model.parsedPayload
        val visual = payload.kind == AlneMexChatPayloadKind.Image || payload.kind == AlneMexChatPayloadKind.Video ||
            isPdfAttachment(payload.mimeType, payload.fileName)
        !visual ||
            model.mediaBitmap?.bitmap?.isRecycled == false ||
            exactHandoffsByFinalRowKey[finalRowKey]?.previewBytes != null ||
            model.sqlPresentation?.let { presentation ->
                bitmapOverlayForSource(TimelinePresentationSourceKey(presentation.sourceKind, presentation.sourceId))
                    ?.takeIf { it.sourceRevision == presentation.sourceRevision }
                    ?.mediaBitmap?.bitmap?.isRecycled == false
            } == true
    }
}

/** The display key of the row's first item that has one. */
internal fun explicitMediaHandoffDisplayKey(
    row: ChatTimelineRow,
    finalRowDisplayKeyByRowKey: Map<String, String>,
): String? = finalMediaHandoffRowKeys(row).firstNotNullOfOrNull(finalRowDisplayKeyByRowKey::get)

/**
 * Pairs each item of the completed rows with the earliest unused active upload of the same
 * signature that started at most two minutes before the item was created, and hands the upload's
 * size and preview on under the item's final row key.
 */
internal fun matchedActiveMediaHandoffs(
    completedRows: List<ChatMediaHandoffRowCandidate>,
    activeUploads: List<ChatMediaHandoffUploadCandidate>,
): Map<String, ChatMediaUploadHandoffSnapshot> {
    val unused = activeUploads.sortedBy(ChatMediaHandoffUploadCandidate::createdAtMillis).toMutableList()
    val matches = linkedMapOf<String, ChatMediaUploadHandoffSnapshot>()
    completedRows.forEach { row ->
        row.items.forEach { item ->
            val upload = unused.firstOrNull { upload ->
                upload.signature == item.signature &&
                    item.createdAtMillis in upload.createdAtMillis..upload.createdAtMillis + 120_000L
            } ?: return@forEach
            unused -= upload
            matches[item.finalRowKey] = ChatMediaUploadHandoffSnapshot(
                uploadDisplayKey = row.displayKey,
                visualWidthPx = upload.visualWidthPx,
                visualHeightPx = upload.visualHeightPx,
                previewBytes = upload.previewBytes,
                previewCacheKey = upload.previewCacheKey,
                batchId = upload.batchId,
                batchIndex = upload.batchIndex,
                batchSize = upload.batchSize,
            )
        }
    }
    return matches
}

/** The current match, keeping the retained handoff's expiry and filling its missing preview and size. */
internal fun resolvedMediaHandoffSnapshot(
    retainedHandoff: ChatMediaUploadHandoffSnapshot?,
    currentHandoff: ChatMediaUploadHandoffSnapshot,
): ChatMediaUploadHandoffSnapshot {
    retainedHandoff ?: return currentHandoff
    return currentHandoff.copy(
        visualWidthPx = currentHandoff.visualWidthPx ?: retainedHandoff.visualWidthPx,
        visualHeightPx = currentHandoff.visualHeightPx ?: retainedHandoff.visualHeightPx,
        previewBytes = currentHandoff.previewBytes ?: retainedHandoff.previewBytes,
        previewCacheKey = currentHandoff.previewCacheKey ?: retainedHandoff.previewCacheKey,
        expiresAtMillis = maxOf(currentHandoff.expiresAtMillis, retainedHandoff.expiresAtMillis),
    )
}
