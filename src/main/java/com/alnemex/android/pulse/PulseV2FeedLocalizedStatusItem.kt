/*
 * Shows a status card whose text is the localized form of the feed state's status text source.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.PulseV2FeedLocalizedStatusItem(feedState: PulseV2FeedViewState) {
    PulseV2StatusCard(text = PulseV2Text.localized(feedState.statusTextSource))
}
