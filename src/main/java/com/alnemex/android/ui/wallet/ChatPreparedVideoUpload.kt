/*
 * Describes a video ready for upload: source file, size, optional temporary transcode and tier.
 */
package com.alnemex.android.ui.wallet

import java.io.File

data class ChatPreparedVideoUpload(
    val fileName: String,
    val mimeType: String,
    val sourceFile: File,
    val sizeBytes: Long,
    val temporaryTranscode: File?,
    val qualityTier: ChatMediaQualityTier?,
)
