/*
 * Bounds for a visual asset: byte size, largest dimension, total pixels, allowed MIME types.
 */
package com.alnemex.android.profile

internal data class VisualAssetLimits(
    val maxBytes: Long,
    val maxDimension: Int,
    val maxPixels: Long,
    val allowedMimeTypes: Set<String>,
)
