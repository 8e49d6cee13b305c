/*
 * Turns a chat message row, its attachment transfer state and the voice player state into the
 * display model for an attachment bubble. buildChatAttachmentBubbleModel asks
 * ChatAttachmentDownloadStatePolicy for a download state and maps it to a local stage. It then
 * looks for a SQL-backed open request that matches the row's message. It combines these with the
 * payload kind to choose status text, action text and whether the action is enabled. Separately,
 * updateChatAttachmentTransferProgress folds each byte-count report into a progress value with
 * average speed and remaining time, keeping the start time from the first report.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

const val voiceDraftPlaybackMessageId: Long = Long.MIN_VALUE

/**
 * A null state becomes a default-constructed AttachmentBubbleState, so callers never need to
 * handle null.
 */
internal fun AttachmentBubbleState?.orEmpty(): AttachmentBubbleState {
    return this ?: AttachmentBubbleState()
}

internal fun updateChatAttachmentTransferProgress(
    current: ChatAttachmentTransferProgress?,
    loadedBytes: Long,
    totalBytes: Long,
    nowMillis: Long,
): ChatAttachmentTransferProgress {
    // The start time is carried over from the previous progress, so speed is an average over the
    // whole transfer; passing null current starts timing anew at nowMillis.
    val startedAt = current?.createdAtMillis ?: nowMillis
    // The total is at least 1 and loaded bytes are clamped into 0..total; for example, total 0
    // with loaded 500 becomes total 1 with loaded 1.
    val boundedTotal = totalBytes.coerceAtLeast(1L)
    val boundedLoaded = loadedBytes.coerceIn(0L, boundedTotal)
    // Elapsed time is at least 1 ms. For example, 2,000 ms after start with 1,000,000 of 3,000,000
    // bytes loaded gives 500,000 B/s.
    val elapsedSeconds = ((nowMillis - startedAt).coerceAtLeast(1L)) / 1000.0
    // Speed is null when it is 1 B/s or less, for example when nothing has loaded yet.
    val speedBytesPerSecond = (boundedLoaded / elapsedSeconds).takeIf { it > 1.0 }
    // There is no estimate once loaded reaches total or when speed is null. In the example above,
    // 2,000,000 remaining bytes at 500,000 B/s gives 4 s; results are truncated, then raised to at
    // least 1 s.
    val etaSeconds = speedBytesPerSecond
        ?.takeIf { boundedLoaded < boundedTotal }
        ?.let { speed -> ((boundedTotal - boundedLoaded) / speed).toLong() }
        ?.coerceAtLeast(1L)
    return ChatAttachmentTransferProgress(
        loadedBytes = boundedLoaded,
        totalBytes = boundedTotal,
        createdAtMillis = startedAt,
        updatedAtMillis = nowMillis,
        averageBytesPerSecond = speedBytesPerSecond,
        estimatedRemainingSeconds = etaSeconds,
    )
}

/**
 * Returns null for non-media payloads; otherwise every field is derived from the row, the bubble
 * state and the playback state.
 */
internal fun buildChatAttachmentBubbleModel(
    rowModel: ChatMessageRowModel,
    state: AttachmentBubbleState?,
    voicePlaybackState: VoicePlaybackState,
    isLocallyRead: Boolean = false,
    hasLocalRelayCredentialFallback: Boolean = false,
    transientMediaPreview: ChatTransientMediaPreview? = null,
    exactSqlActionOwnsCredentialResolution: Boolean = false,
): ChatAttachmentBubbleModel? {
    val payload = rowModel.parsedPayload
    if (!payload.isMedia) return null

    val isAudioAttachment = payload.kind == AlneMexChatPayloadKind.Audio
    val isPdfFile = payload.kind == AlneMexChatPayloadKind.File &&
        isPdfAttachment(payload.mimeType, payload.fileName)
    val sqlPresentation = rowModel.sqlPresentation
    // This is true only for an image, video or PDF with no SQL bitmap yet whose status, trimmed
    // and compared case-insensitively, is materializing_preview; it makes the bubble show as
    // resolving.
    val materializingMediaPreview = (payload.kind == AlneMexChatPayloadKind.Image ||
        payload.kind == AlneMexChatPayloadKind.Video ||
        isPdfFile) &&
        rowModel.mediaBitmap == null &&
        sqlPresentation?.materializationStatus.orEmpty().trim()
            .equals("materializing_preview", ignoreCase = true)
    // Player state applies to this row only when its messageId equals the message id; otherwise
    // position is 0 and duration comes from the payload.
    val isActivePlayback = isAudioAttachment &&
        voicePlaybackState.messageId == rowModel.message.id
    val isPlayingAudio = isActivePlayback && voicePlaybackState.isPlaying
    // Payload seconds become milliseconds, so 2.5 becomes 2500; NaN, infinite, zero or negative
    // values give 0.
    val attachmentDurationMillis = payload.durationSeconds
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?.let { (it * 1000.0).toInt().coerceAtLeast(0) }
        ?: 0
    val downloadState = ChatAttachmentDownloadStatePolicy.stateFor(
        payload = payload,
        bubbleState = state,
        isVoicePlaying = isPlayingAudio,
        hasLocalRelayCredentialFallback = hasLocalRelayCredentialFallback,
        hasExactSqlRemoteReference = rowModel.hasExactAttachmentRemoteReference,
        hasExactSqlRemoteCredentials = rowModel.hasExactAttachmentRemoteCredentials,
        exactSqlActionOwnsCredentialResolution = exactSqlActionOwnsCredentialResolution,
    )
    val localStage = attachmentLocalStage(downloadState)
    // A bitmap counts as a local preview only for images, videos and PDFs.
    val hasLocalMediaBitmap = rowModel.mediaBitmap != null && (
        payload.kind == AlneMexChatPayloadKind.Image ||
            payload.kind == AlneMexChatPayloadKind.Video ||
            isPdfFile
        )
    val sqlOpenRequest = rowModel.sqlAttachmentOpenRequest()
    // The policy must allow the action, and anything other than audio also needs a matching SQL
    // open request.
    val canTriggerAction = chatAttachmentCanTriggerAction(
        payloadKind = payload.kind,
        isPdf = isPdfFile,
        downloadState = downloadState,
        hasPersistentSqlViewerPreview = hasLocalMediaBitmap,
    ) && (isAudioAttachment || sqlOpenRequest != null)

    return ChatAttachmentBubbleModel(
        payload = payload,
        presentationId = rowModel.presentationId,
        mediaPreviewIdentity = rowModel.mediaPreviewIdentity,
        isOutbound = rowModel.isOutbound,
        localStage = localStage,
        downloadState = downloadState,
        symbol = attachmentSymbol(payload.kind),
        title = attachmentTitle(payload),
        statusText = downloadState.statusText(payload, hasLocalMediaBitmap),
        actionText = downloadState.actionText(payload, isPlayingAudio, hasLocalMediaBitmap),
        canTriggerAction = canTriggerAction,
        openRequest = sqlOpenRequest,
        isResolving = state?.isResolving == true || materializingMediaPreview,
        isUploadActive = rowModel.isOutbound && rowModel.sendState.stage in setOf(
            ChatMessageSendStage.LocalPending,
            ChatMessageSendStage.Broadcasting,
        ),
        localPath = state?.localPath?.takeIf { it.isNotBlank() },
        previewPath = state?.previewPath?.takeIf { it.isNotBlank() },
        previewBytes = state?.previewBytes,
        transientMediaPreview = transientMediaPreview,
        sqlBitmap = rowModel.mediaBitmap,
        visualWidthPx = rowModel.mediaWidthPx,
        visualHeightPx = rowModel.mediaHeightPx,
        isVoice = isAudioAttachment,
        isVisualMedia = payload.kind == AlneMexChatPayloadKind.Image ||
            payload.kind == AlneMexChatPayloadKind.Video,
        isPdf = isPdfFile,
        isVoicePlaying = isPlayingAudio,
        isLocallyRead = isAudioAttachment && isLocallyRead,
        voicePositionMillis = if (isActivePlayback) voicePlaybackState.positionMillis else 0,
        voiceDurationMillis = if (isActivePlayback && voicePlaybackState.durationMillis > 0) {
            voicePlaybackState.durationMillis
        } else {
            attachmentDurationMillis
        },
        transferProgress = state?.progress,
        errorText = downloadState.errorText,
    )
}

/**
 * Returns null for non-media rows, rows still in the outbox, presentations with a blank revision,
 * source id or scope id, and sources that do not match this message. Direct and fast sources
 * delegate the check. A group source must share the scope and have sourceId equal to -id - 1, so
 * message 41 needs sourceId -42.
 */
internal fun ChatMessageRowModel.sqlAttachmentOpenRequest(): ChatAttachmentOpenRequest? {
    if (!parsedPayload.isMedia) return null
    if (pendingOutbox != null) return null
    val presentation = sqlPresentation
        ?.takeIf { it.sourceRevision.isNotBlank() && it.sourceId.isNotBlank() }
        ?: return null
    if (presentation.scopeId.isBlank()) return null
    val sourceMatches = when (presentation.sourceKind) {
        "direct", "fast" -> presentation.matchesDisplayedDirectMessageSource(message)
        "group" -> presentation.scopeKind == "group" &&
            message.conversationId == "group:${presentation.scopeId}" &&
            presentation.sourceId.toLongOrNull() == -message.id - 1L
        else -> false
    }
    if (!sourceMatches) return null
    return ChatAttachmentOpenRequest(
        message = message,
        presentation = presentation,
        sqlThumbnail = mediaBitmap,
    )
}

/**
 * Audio stays actionable unless the stage is Resolving and the policy also refuses. Images, videos
 * and PDFs with a persistent preview are always actionable. Every other case follows the policy.
 */
internal fun chatAttachmentCanTriggerAction(
    payloadKind: AlneMexChatPayloadKind,
    isPdf: Boolean,
    downloadState: ChatAttachmentDownloadState,
    hasPersistentSqlViewerPreview: Boolean,
): Boolean {
    if (payloadKind == AlneMexChatPayloadKind.Audio) {
        return downloadState.canTriggerAction ||
            downloadState.stage != ChatAttachmentDownloadStage.Resolving
    }
    if (hasPersistentSqlViewerPreview &&
        (
            payloadKind == AlneMexChatPayloadKind.Image ||
                payloadKind == AlneMexChatPayloadKind.Video ||
                isPdf
        )
    ) {
        return true
    }
    return downloadState.canTriggerAction
}

/**
 * Several download stages share one local stage: the three failure kinds all become Failed, and
 * InlineReady and Cached both become LocalReady.
 */
private fun attachmentLocalStage(downloadState: ChatAttachmentDownloadState): ChatAttachmentLocalStage =
    when (downloadState.stage) {
        ChatAttachmentDownloadStage.Playing -> ChatAttachmentLocalStage.Playing
        ChatAttachmentDownloadStage.Resolving -> ChatAttachmentLocalStage.Resolving
        ChatAttachmentDownloadStage.Failed,
        ChatAttachmentDownloadStage.MissingRemoteReference,
        ChatAttachmentDownloadStage.MissingRelayCredentials -> ChatAttachmentLocalStage.Failed
        ChatAttachmentDownloadStage.InlineReady,
        ChatAttachmentDownloadStage.Cached -> ChatAttachmentLocalStage.LocalReady
        ChatAttachmentDownloadStage.NotAttachment,
        ChatAttachmentDownloadStage.RemoteReady -> ChatAttachmentLocalStage.Remote
    }

/**
 * Any payload kind not listed gets ATT.
 */
private fun attachmentSymbol(kind: AlneMexChatPayloadKind): String = when (kind) {
    AlneMexChatPayloadKind.Image -> "IMG"
    AlneMexChatPayloadKind.Video -> "VID"
    AlneMexChatPayloadKind.Audio -> "VOC"
    AlneMexChatPayloadKind.File -> "FILE"
    else -> "ATT"
}

/**
 * Titles go through alnemexText. Files use presentationFileName when it is present.
 */
private fun attachmentTitle(payload: ParsedAlneMexChatPayload): String = when (payload.kind) {
    AlneMexChatPayloadKind.Image -> "Foto".alnemexText()
    AlneMexChatPayloadKind.Video -> "Video".alnemexText()
    AlneMexChatPayloadKind.Audio -> "Sprachnachricht".alnemexText()
    AlneMexChatPayloadKind.File -> payload.presentationFileName ?: "Datei".alnemexText()
    else -> "Anhang".alnemexText()
}
