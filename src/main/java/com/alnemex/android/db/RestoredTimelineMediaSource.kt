/*
 * Holds restored media paths. normalized() returns a copy with both paths passed through
 * normalizedRestorePath.
 */
package com.alnemex.android.db

data class RestoredTimelineMediaSource(
    val localPath: String? = null,
    val previewPath: String? = null,
) {
    fun normalized(): RestoredTimelineMediaSource =
        copy(
            localPath = localPath.normalizedRestorePath(),
            previewPath = previewPath.normalizedRestorePath(),
        )
}
