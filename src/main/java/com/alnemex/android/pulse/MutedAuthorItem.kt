/*
 * Draws the muted-authors section of the curation manager from the shared curation state, and
 * passes removals to the callback given when the item is built.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "PropertyName")
internal class MutedAuthorItem(
    private val state: PulseV2LocalCurationState,
    private val onRemoveMutedAuthor: (String) -> Unit,
) {
    @Composable
    public fun invoke(item: LazyItemScope) {
        PulseV2ManageCurationSection(
            title = PulseV2Text.localized("Stummgeschaltet"),
            icon = Icons.AutoMirrored.Filled.VolumeOff,
            values = state.normalizedMutedAuthorAddresses.sorted(),
            onRemove = onRemoveMutedAuthor,
        )
    }
}
