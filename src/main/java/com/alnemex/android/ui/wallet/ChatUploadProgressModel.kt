/*
 * Holds a snapshot of one chat attachment upload and works out display values from it on every
 * read. Progress, media-kind checks and labels are computed getters, so a copy with new byte
 * counts or a new phase gives fresh text without extra state. detailLabel falls back to
 * statusLabel, so the two must stay in step. By default an upload is its own batch of one, and
 * logicalMediaSizeBytes starts equal to totalBytes.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatUploadProgressModel(
    val uploadId: String,
    val walletScopeId: String,
    val conversationId: String,
    val fileName: String,
    val mimeType: String,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val averageBytesPerSecond: Double?,
    val estimatedRemainingSeconds: Long?,
    val phase: ChatUploadPhase,
    val errorMessage: String?,
    val previewBytes: ByteArray?,
    val visualWidthPx: Int? = null,
    val visualHeightPx: Int? = null,
    val durationMillis: Int? = null,
    val waveformBars: List<Float>? = null,
    val compressionProgressFraction: Float? = null,
    val logicalMediaSizeBytes: Long = totalBytes,
    val batchId: String = uploadId,
    val batchIndex: Int = 0,
    val batchSize: Int = 1,
) {
    /**
     * A zero or negative totalBytes gives 0 rather than dividing by zero; otherwise the ratio is
     * clamped, so 150 of 100 bytes reads 1.0.
     */
    val progressFraction: Float
        get() = if (totalBytes <= 0L) {
            0f
        } else {
            (uploadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        }

    val isVisualMedia: Boolean
        get() = mimeType.startsWith("image/", ignoreCase = true) ||
            isChatVideoAttachment(mimeType, fileName) ||
            isPdfAttachment(mimeType, fileName)

    /**
     * Differs from isVisualMedia only by leaving out PDFs.
     */
    val isVisualMediaGroupCandidate: Boolean
        get() = mimeType.startsWith("image/", ignoreCase = true) ||
            isChatVideoAttachment(mimeType, fileName)

    val isVideo: Boolean
        get() = isChatVideoAttachment(mimeType, fileName)

    val isPdf: Boolean
        get() = isPdfAttachment(mimeType, fileName)

    val isVoice: Boolean
        get() = mimeType.startsWith("audio/", ignoreCase = true)

    /**
     * Order matters: an image/ MIME type is checked before video, and the file name is used only
     * when no media kind matched and it is not blank.
     */
    val title: String
        get() = when {
            mimeType.startsWith("image/", ignoreCase = true) -> alnemexText("Foto")
            isVideo -> alnemexText("Video")
            isVoice -> alnemexText("Sprachnachricht")
            isPdfAttachment(mimeType, fileName) -> "PDF"
            fileName.isNotBlank() -> fileName
            else -> alnemexText("Datei")
        }

    val statusLabel: String
        get() = when (phase) {
            ChatUploadPhase.Compressing,
            ChatUploadPhase.Preparing,
            -> alnemexText("Wird vorbereitet")
            ChatUploadPhase.Uploading -> "Upload"
            ChatUploadPhase.Finalizing -> alnemexText("Wird gesendet")
            ChatUploadPhase.Completed -> alnemexText("Gesendet")
            ChatUploadPhase.Failed -> alnemexText("Upload fehlgeschlagen")
        }

    val detailLabel: String
        get() = when (phase) {
            ChatUploadPhase.Compressing,
            ChatUploadPhase.Preparing,
            -> totalBytes.takeIf { it > 0L }?.let(::byteCountLabel) ?: statusLabel
            ChatUploadPhase.Completed -> byteCountLabel(totalBytes)
            ChatUploadPhase.Failed -> errorMessage?.takeIf { it.isNotBlank() } ?: alnemexText("Bitte erneut versuchen.")
            else -> buildList {
                add(
                    alnemexText(
                        "%s von %s",
                        byteCountLabel(uploadedBytes),
                        byteCountLabel(totalBytes),
                    ),
                )
                averageBytesPerSecond?.takeIf { it > 1.0 }?.let {
                    add("${byteCountLabel(it.toLong())}/s")
                }
                estimatedRemainingSeconds?.takeIf { it > 0L }?.let { seconds ->
                    add(alnemexText("noch %s", durationLabel(seconds)))
                }
            }.joinToString(" · ")
        }
}
