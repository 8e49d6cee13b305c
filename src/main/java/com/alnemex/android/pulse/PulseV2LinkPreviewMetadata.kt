/*
 * Title, subtitle and optional image inferred for a link preview URL.
 */
package com.alnemex.android.pulse

internal data class PulseV2LinkPreviewMetadata(
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
)
