/*
 * Wraps a fixed error message as a lazy-list item composable that draws it in a status card.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PulseV2AuthorErrorItem(
    private val errorText: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PulseV2StatusCard(text = errorText)
    }
}
