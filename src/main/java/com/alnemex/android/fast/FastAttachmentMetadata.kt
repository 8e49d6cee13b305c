/*
 * Holds descriptive fields for one fast attachment; only payloadKind is required, and every other
 * field may be null.
 */
package com.alnemex.android.fast

data class FastAttachmentMetadata(
    val payloadKind: String,
    val fileId: String?,
    val fileName: String?,
    val mimeType: String?,
    val caption: String?,
    val sizeBytes: Long?,
    val sha256Hex: String?,
    val fileExtension: String?,
    val durationSeconds: Double?,
    val waveformBars: List<Float>?,
    val qualityTier: String?,
)
