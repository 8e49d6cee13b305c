/*
 * Draws the followed-authors section of the curation manager from the shared curation state, and
 * sends each removal to the callback given at construction.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "PropertyName")
internal class FollowedAuthorItem(
    private val state: PulseV2LocalCurationState,
    private val onRemoveFollowedAuthor: (String) -> Unit,
) {
    @Composable
    public fun invoke(item: LazyItemScope) {
        PulseV2ManageCurationSection(
            title = PulseV2Text.localized("Folge ich"),
            icon = Icons.Filled.PersonAdd,
            values = state.normalizedFollowedAuthorAddresses.sorted(),
            onRemove = onRemoveFollowedAuthor,
        )
    }
}
