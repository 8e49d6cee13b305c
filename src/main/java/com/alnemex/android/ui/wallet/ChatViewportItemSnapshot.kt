package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSourceKey

/**
 * Anchor captured from a visible timeline row.
 *
 * [layoutKey] names the row that produced the measurements and
 * [presentationSources] lists the presentation sources it was built from.
 */
data class ChatViewportItemSnapshot(
    val index: Int,
    val offset: Int,
    val size: Int,
    val layoutKey: String? = null,
    val presentationSources: List<TimelinePresentationSourceKey> = emptyList(),
)
