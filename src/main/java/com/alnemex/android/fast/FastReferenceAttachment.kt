/*
 * Carries one reference attachment's source file, name, MIME type and size, plus optional caption,
 * audio duration and waveform, quality tier, reply reference, preview bytes and pixel dimensions.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File

/**
 * The generated equals and hashCode compare previewBytes by array identity, not content.
 */
data class FastReferenceAttachment(
    val fileName: String,
    val mimeType: String,
    val sourceFile: File,
    val sizeBytes: Long,
    val caption: String? = null,
    val durationSeconds: Double? = null,
    val waveformBars: List<Float>? = null,
    val qualityTier: String? = null,
    val replyReference: AlneMexReplyReferenceSnapshot? = null,
    val previewBytes: ByteArray? = null,
    val visualWidthPx: Int? = null,
    val visualHeightPx: Int? = null
)
