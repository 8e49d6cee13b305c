package com.alnemex.android.db

/**
 * Only ids, direction, payloadKind, materializationStatus and timestamps are required; equality
 * compares every field, so differing updatedAtMillis makes rows unequal.
 */
data class FastAttachmentEntity(
    val fastMessageId: String,
    val conversationId: String,
    val direction: String,
    val payloadKind: String,
    val fileId: String?,
    val fileName: String?,
    val mimeType: String?,
    val caption: String?,
    val sizeBytes: Long?,
    val sha256Hex: String?,
    val fileExtension: String?,
    val durationSeconds: Double?,
    val waveformBarsJson: String?,
    val qualityTier: String?,
    val localPath: String?,
    val previewPath: String?,
    val materializationStatus: String,
    val errorMessage: String?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
