/*
 * Records the nullable first visible index, visible source keys and scroll state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSourceKey

internal data class ChatPresentationViewportSnapshot(
    val firstVisibleIndex: Int?,
    val visibleSources: List<TimelinePresentationSourceKey>,
    val isScrollInProgress: Boolean,
)
