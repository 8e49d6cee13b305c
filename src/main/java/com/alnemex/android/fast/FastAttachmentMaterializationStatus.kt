/*
 * Lists attachment materialization states, each paired with its snake_case wireValue string.
 * Besides the generic Failed, failures are split by stage: upload, wake, download and decrypt.
 */
package com.alnemex.android.fast

enum class FastAttachmentMaterializationStatus(val wireValue: String) {
    PendingDownload("pending_download"),
    Downloading("downloading"),
    MaterializingPreview("materializing_preview"),
    ThumbnailDebt("thumbnail_debt"),
    Ready("ready"),
    Failed("failed"),
    UploadFailed("upload_failed"),
    WakeFailed("wake_failed"),
    DownloadFailed("download_failed"),
    DecryptFailed("decrypt_failed"),
}
