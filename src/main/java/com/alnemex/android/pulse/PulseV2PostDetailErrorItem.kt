package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Status card showing the given error text. */
class PulseV2PostDetailErrorItem(
    private val errorText: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Shown verbatim; no localization is applied to errorText here.
        PulseV2StatusCard(errorText)
    }
}
