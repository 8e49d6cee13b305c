/*
 * Pairs a reply preview with a stable key and lane index.
 */
package com.alnemex.android.ui.wallet

internal data class ChatReplyTimelineItem(
    val stableKey: String,
    val laneIndex: Int,
    val preview: ChatReplyPreviewModel,
)
