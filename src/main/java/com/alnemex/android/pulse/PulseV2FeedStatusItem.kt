/*
 * Shows the feed's status line, built from the feed state, as a lazy list item.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PulseV2FeedStatusItem(feedState: PulseV2FeedViewState) {
    PulseV2StatusLine(feedState = feedState)
}
