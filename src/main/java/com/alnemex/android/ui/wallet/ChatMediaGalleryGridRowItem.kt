/*
 * Draws one prepared grid row as a horizontal strip of media tiles with equal weight. The row
 * holds indices into itemsInlined instead of items. Each tile is shown as selected when its
 * stableKey is in selectedSourceKeys.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChatMediaGalleryGridRowItem(
    private val items: List<SqlChatGalleryPreparedGridRow>,
    private val itemsInlined: List<SqlChatGalleryItem>,
    private val selectedSourceKeys: Set<String>,
    private val onToggleSelection: (SqlChatGalleryItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val row = items[i]

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every index must lie within itemsInlined. A row with no indices shows only blank
            // cells.
            row.itemIndices.forEach { itemIndex ->
                val targetIndex = itemIndex
                val item = itemsInlined[targetIndex]
                GalleryMediaTile(
                    modifier = Modifier.weight(1f),
                    item = item,
                    selected = selectedSourceKeys.contains(item.stableKey),
                    onToggleSelection = onToggleSelection,
                )
            }

            // Pad incomplete rows with empty cells so tiles keep a three-column width
            repeat(3 - row.itemIndices.size) {
                // For example, a row with two indices gets one blank cell. With three or more
                // indices the count is zero or negative, so repeat adds nothing.
                Box(modifier = Modifier.weight(1f))
            }
        }
    }
}
