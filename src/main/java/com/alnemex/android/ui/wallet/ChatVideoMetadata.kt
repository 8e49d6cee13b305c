/*
 * Carries a video's display height in pixels and its duration in milliseconds.
 */
package com.alnemex.android.ui.wallet

internal data class ChatVideoMetadata(
    val displayHeightPx: Int,
    val durationMillis: Long,
)
