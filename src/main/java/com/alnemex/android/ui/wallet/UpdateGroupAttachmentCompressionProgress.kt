/*
 * Reports group attachment compression progress through the video compression updater, keyed by
 * uploadId.
 */
package com.alnemex.android.ui.wallet

/**
 * The completion flag is true only when progress reaches 1f, so 0.99 gives false.
 */
private suspend fun updateGroupAttachmentCompressionProgress(
    uploadId: String,
    progress: Float,
    getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit
) = updateVideoCompressionProgress(
    uploadId,
    progress,
    progress >= 1f,
    getActiveUploadProgress,
    setActiveUploadProgress
)
