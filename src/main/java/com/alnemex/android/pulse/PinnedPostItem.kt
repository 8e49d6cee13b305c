/*
 * Draws the pinned-posts section of the curation manager from the shared curation state, and sends
 * removals to the callback given at construction.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "PropertyName")
internal class PinnedPostItem(
    private val state: PulseV2LocalCurationState,
    private val onRemovePinnedPost: (String) -> Unit,
) {
    @Composable
    public fun invoke(item: LazyItemScope) {
        PulseV2ManageCurationSection(
            title = PulseV2Text.localized("Angepinnt"),
            icon = Icons.Filled.PushPin,
            values = state.normalizedPinnedPostIds.sorted(),
            onRemove = onRemovePinnedPost,
        )
    }
}
