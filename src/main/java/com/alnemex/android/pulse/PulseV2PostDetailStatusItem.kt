package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Status card showing the localized status text of the detail state. */
class PulseV2PostDetailStatusItem(
    private val detailState: PulseV2PostDetailState,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Text comes from detailState.statusTextSource and is localized at each composition.
        PulseV2StatusCard(PulseV2Text.localized(detailState.statusTextSource))
    }
}
