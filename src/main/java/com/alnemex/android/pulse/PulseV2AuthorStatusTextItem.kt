/*
 * File-private lazy-list item that renders the author state's status text source, localized
 * through PulseV2Text, inside a status card.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PulseV2AuthorStatusTextItem(
    private val authorState: PulseV2AuthorFeedState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PulseV2StatusCard(text = PulseV2Text.localized(authorState.statusTextSource))
    }
}
