/*
 * Describes one pending upload with its signature, creation time, optional pixel size and preview
 * bytes; without batch values it forms a one-item batch keyed by its own uploadId.
 */
package com.alnemex.android.ui.wallet

internal data class ChatMediaHandoffUploadCandidate(
    val uploadId: String,
    val signature: String,
    val createdAtMillis: Long,
    val visualWidthPx: Int?,
    val visualHeightPx: Int?,
    val previewBytes: ByteArray?,
    val previewCacheKey: String,
    val batchId: String = uploadId,
    val batchIndex: Int = 0,
    val batchSize: Int = 1,
)
