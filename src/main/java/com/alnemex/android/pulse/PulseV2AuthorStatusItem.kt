/*
 * Lazy-list item that localizes the author state's status text source through PulseV2Text and
 * shows it in a status card.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PulseV2AuthorStatusItem(
    private val authorState: PulseV2AuthorFeedState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PulseV2StatusCard(text = PulseV2Text.localized(authorState.statusTextSource))
    }
}
