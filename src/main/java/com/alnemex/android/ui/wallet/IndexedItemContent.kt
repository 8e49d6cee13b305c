package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * items and inlinedItems are read at the same index, so both must cover every index the list asks
 * for.
 */
private class IndexedItemContent(
    private val items: List<GroupMediaEditorArchiveItem>,
    private val inlinedItems: List<GroupMediaEditorArchiveItem>,
    private val selectedSourceKeys: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val origin = inlinedItems[index]
        val isSelected = selectedSourceKeys.value.contains(origin.stableKey)
        // Remembered per state and origin, so the row gets the same toggle lambda across
        // recompositions until origin changes.
        val onToggle = remember(selectedSourceKeys, origin) {
            {
                groupMediaEditorToggleArchiveSelection(selectedSourceKeys, origin)
            }
        }
        GroupMediaEditorArchiveRow(
            item = origin,
            isSelected = isSelected,
            onToggle = onToggle
        )
    }
}
