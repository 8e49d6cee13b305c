/*
 * Carries a chat media upload's display key, optional size and preview, and its place in a batch.
 */
package com.alnemex.android.ui.wallet

import kotlin.text.removePrefix

data class ChatMediaUploadHandoffSnapshot(
    val uploadDisplayKey: String,
    val visualWidthPx: Int?,
    val visualHeightPx: Int?,
    val previewBytes: ByteArray? = null,
    val previewCacheKey: String? = null,
    val expiresAtMillis: Long = Long.MIN_VALUE,
    val batchId: String = uploadDisplayKey.removePrefix("upload_"),
    val batchIndex: Int = 0,
    val batchSize: Int = 1,
) {
    val visualDimensions: ChatVisualMediaDimensions?
        get() = chatVisualMediaDimensions(visualWidthPx, visualHeightPx)
}
