/*
 * Immutable snapshot of everything needed to draw one chat attachment bubble: the parsed payload,
 * its local and download stages, display text, preview sources, media-kind flags, voice playback
 * position and transfer progress.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * As a data class, equals and hashCode compare previewBytes by array reference, not content, so
 * two models with equal bytes in separate arrays are unequal.
 */
data class ChatAttachmentBubbleModel(
    val payload: ParsedAlneMexChatPayload,
    val presentationId: Long,
    val mediaPreviewIdentity: String,
    val isOutbound: Boolean,
    val localStage: ChatAttachmentLocalStage,
    val downloadState: ChatAttachmentDownloadState,
    val symbol: String,
    val title: String,
    val statusText: String,
    val actionText: String,
    val canTriggerAction: Boolean,
    val openRequest: ChatAttachmentOpenRequest?,
    val isResolving: Boolean,
    val isUploadActive: Boolean,
    val localPath: String?,
    val previewPath: String?,
    val previewBytes: ByteArray?,
    val transientMediaPreview: ChatTransientMediaPreview?,
    val sqlBitmap: SqlCompactBitmap?,
    val visualWidthPx: Int?,
    val visualHeightPx: Int?,
    val isVoice: Boolean,
    val isVisualMedia: Boolean,
    val isPdf: Boolean,
    val isVoicePlaying: Boolean,
    val isLocallyRead: Boolean,
    val voicePositionMillis: Int,
    val voiceDurationMillis: Int,
    val transferProgress: ChatAttachmentTransferProgress?,
    val errorText: String?
)
