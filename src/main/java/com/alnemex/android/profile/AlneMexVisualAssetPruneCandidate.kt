/*
 * Describes one stored asset: its path, optional thumbnail, size and modification time.
 */
package com.alnemex.android.profile

data class AlneMexVisualAssetPruneCandidate(
    val canonicalPath: String,
    val thumbnailPath: String?,
    val sizeBytes: Long,
    val lastModifiedMillis: Long
)
