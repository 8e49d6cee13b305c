/*
 * Holds one decoded chat payload: the raw text, its kind, display text and optional attachment,
 * relay, voice, reply-quote, reaction and edit fields, plus derived flags that classify it. The
 * computed properties are recalculated from the stored fields on each read, and file names are
 * passed through AlneMexChatPayload.presentationFileName.
 */
package com.alnemex.android.protocol

data class ParsedAlneMexChatPayload(
    val raw: String,
    val type: String?,
    val kind: AlneMexChatPayloadKind,
    val displayText: String,
    val payloadType: String,
    val fileId: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val caption: String? = null,
    val sizeBytes: Long? = null,
    val inlineContentBase64: String? = null,
    val downloadUrl: String? = null,
    val keyBase64: String? = null,
    val sha256Hex: String? = null,
    val fileExtension: String? = null,
    val relayUser: String? = null,
    val relayPassword: String? = null,
    val durationSeconds: Double? = null,
    val voiceWaveformBars: List<Float>? = null,
    val qualityTier: String? = null,
    val targetTxId: String? = null,
    val targetAttachmentId: String? = null,
    val targetAttachmentIndex: Int? = null,
    val targetAttachmentType: String? = null,
    val quotedText: String? = null,
    val quotedAttachmentKind: String? = null,
    val quotedAttachmentName: String? = null,
    val quotedSenderAddress: String? = null,
    val quotedCreatedAtMillis: Long? = null,
    val quotedDurationSeconds: Double? = null,
    val quotedThumbnailBase64: String? = null,
    val reactionEmoji: String? = null,
    val reactionOp: String? = null,
    val editedText: String? = null
) {
    /**
     * Not stored, so a copy() that changes fileName also changes this value.
     */
    val presentationFileName: String?
        get() = AlneMexChatPayload.presentationFileName(fileName)

    val presentationQuotedAttachmentName: String?
        get() = AlneMexChatPayload.presentationFileName(quotedAttachmentName)

    /**
     * Reaction payloads count as internal alongside the Internal kind, so any filter on this flag
     * treats reactions like internal messages.
     */
    val isInternal: Boolean
        get() = kind == AlneMexChatPayloadKind.Internal || kind == AlneMexChatPayloadKind.Reaction

    /**
     * Builds a new four-element set on each read; any kind other than Image, Video, Audio or File
     * is not media.
     */
    val isMedia: Boolean
        get() = setOf(
            AlneMexChatPayloadKind.Image,
            AlneMexChatPayloadKind.Video,
            AlneMexChatPayloadKind.Audio,
            AlneMexChatPayloadKind.File,
        ).contains(kind)

    /**
     * A blank string counts as absent, but any non-null number counts as present. For example,
     * quotedDurationSeconds = 0.0 alone yields true, while targetTxId = "  " alone yields false.
     */
    val hasReplyReference: Boolean
        get() = kind != AlneMexChatPayloadKind.Reaction &&
            kind != AlneMexChatPayloadKind.Internal &&
            (
                !targetTxId.isNullOrBlank() ||
                    !quotedText.isNullOrBlank() ||
                    !quotedAttachmentKind.isNullOrBlank() ||
                    !quotedAttachmentName.isNullOrBlank() ||
                    !quotedSenderAddress.isNullOrBlank() ||
                    quotedCreatedAtMillis != null ||
                    quotedDurationSeconds != null ||
                    !quotedThumbnailBase64.isNullOrBlank()
                )
}
