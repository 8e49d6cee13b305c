package com.alnemex.android.ui.wallet

/**
 * Applies one progress report to the upload's entry in the map. An upload that is no longer in
 * the map is left out, so a late report never brings a finished or removed row back.
 */
internal fun updateUploadProgress(
    uploadId: String,
    uploadedBytes: Long,
    totalBytes: Long,
    phase: ChatUploadPhase,
    errorMessage: String?,
    getActiveUploadProgressMap: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgressMap: (Map<String, ChatUploadProgressModel>) -> Unit,
) {
    val current = getActiveUploadProgressMap()
    val existing = current[uploadId] ?: return
    setActiveUploadProgressMap(
        current + (
            uploadId to updateChatUploadProgress(
                existing,
                uploadedBytes,
                totalBytes,
                phase,
                System.currentTimeMillis(),
                errorMessage,
            )
            ),
    )
}

/**
 * Applies one transcode report to the upload's entry; done marks compression as finished. An
 * upload no longer in the map is left out.
 */
internal fun updateVideoCompressionProgress(
    uploadId: String,
    progress: Float,
    done: Boolean,
    getActiveUploadProgressMap: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgressMap: (Map<String, ChatUploadProgressModel>) -> Unit,
) {
    val current = getActiveUploadProgressMap()
    val existing = current[uploadId] ?: return
    setActiveUploadProgressMap(
        current + (
            uploadId to updateChatVideoCompressionProgress(
                existing,
                progress,
                System.currentTimeMillis(),
                done,
            )
            ),
    )
}
