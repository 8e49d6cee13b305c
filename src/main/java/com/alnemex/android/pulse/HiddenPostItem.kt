/*
 * Draws the hidden-posts section of the curation manager from the shared curation state, and hands
 * removals to the callback supplied at construction.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "PropertyName")
internal class HiddenPostItem(
    private val state: PulseV2LocalCurationState,
    private val onRemoveHiddenPost: (String) -> Unit,
) {
    @Composable
    public fun invoke(item: LazyItemScope) {
        PulseV2ManageCurationSection(
            title = PulseV2Text.localized("Ausgeblendet"),
            icon = Icons.Filled.VisibilityOff,
            values = state.normalizedHiddenPostIds.sorted(),
            onRemove = onRemoveHiddenPost,
        )
    }
}
