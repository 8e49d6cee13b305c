/*
 * Shows the given error text as a status card within a lazy list item.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PulseV2FeedErrorItem(errorText: String) {
    PulseV2StatusCard(text = errorText)
}
