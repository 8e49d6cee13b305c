/*
 * Tallies what was saved to the device, and two summaries combine with + by adding each field.
 */
package com.alnemex.android.ui.wallet

/**
 * Counts of photos, videos and files saved to the device, plus failures.
 */
internal data class DeviceSaveSummary(
    val photoCount: Int = 0,
    val videoCount: Int = 0,
    val fileCount: Int = 0,
    val failedCount: Int = 0,
) {
    /**
     * True when any photo, video or file was saved; failures alone leave it false.
     */
    val didSaveAnything: Boolean
        get() = photoCount > 0 || videoCount > 0 || fileCount > 0

    /**
     * Adds each count separately, so (1 photo, 2 failed) + (1 video) gives 1 photo, 1 video and 2
     * failed.
     */
    operator fun plus(other: DeviceSaveSummary): DeviceSaveSummary = DeviceSaveSummary(
        photoCount = photoCount + other.photoCount,
        videoCount = videoCount + other.videoCount,
        fileCount = fileCount + other.fileCount,
        failedCount = failedCount + other.failedCount,
    )
}
