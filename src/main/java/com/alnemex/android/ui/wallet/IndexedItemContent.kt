/*
 * Renders one cell of a lazy archive list by index and wires up its selection. The cell draws the
 * item from the second list and bases its selected look on whether that item's stable key is in a
 * shared set. A tap toggles the key by replacing the set, which recomposes every cell that reads
 * it.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class IndexedItemContent(
    private val items: List<GroupMediaEditorArchiveItem>,
    private val inlinedItems: List<GroupMediaEditorArchiveItem>,
    private val selectedSourceKeys: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Both lists are read at the same position, so each must be at least as long as the item
        // count given to the lazy list, or this throws.
        val origin = inlinedItems[index]
        val isSelected = selectedSourceKeys.value.contains(origin.stableKey)
        // Remembered per state holder and item, so the cell keeps the same lambda across
        // recompositions; it reads the set only when tapped, so it never toggles against a stale
        // selection.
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

/** Adds the item to the selection, or takes it out when it is already selected. */
private fun groupMediaEditorToggleArchiveSelection(
    selectedSourceKeys: MutableState<Set<String>>,
    item: GroupMediaEditorArchiveItem,
) {
    val keys = selectedSourceKeys.value
    // Example: with keys {a}, toggling a yields {} and toggling b yields {a, b}. A new set is
    // assigned instead of changing the old one, so the state write is observed.
    selectedSourceKeys.value = if (item.stableKey in keys) keys - item.stableKey else keys + item.stableKey
}

/** One archive tile: its preview, framed in mint while selected; a tap toggles the selection. */
@Composable
private fun GroupMediaEditorArchiveRow(
    item: GroupMediaEditorArchiveItem,
    isSelected: Boolean,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .border(2.dp, if (isSelected) AlneMexMintGlow else Color.Transparent, shape)
            .clickable(onClick = onToggle),
    ) {
        GroupMediaEditorArchiveRowContent(item)()
    }
}
