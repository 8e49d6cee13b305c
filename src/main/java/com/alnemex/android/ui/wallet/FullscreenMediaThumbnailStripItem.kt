/*
 * Renders one entry of a lazy thumbnail strip: a day separator when needed, then a thumbnail whose
 * bitmap comes from the presentation overlay state for that item. The thumbnail is marked selected
 * when its identity equals activeIdentity, and failed when the identity is in failedIdentities or
 * the item reports a terminal compact thumbnail failure; a click passes the item to onSelect.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FullscreenMediaThumbnailStripItem(
    private val items: List<FullscreenSqlGalleryItem>,
    private val itemsInlined: List<FullscreenSqlGalleryItem>,
    private val presentationState: StableTimelinePresentationState,
    private val activeIdentity: FullscreenSqlMediaIdentity,
    private val failedIdentities: Set<FullscreenSqlMediaIdentity>,
    private val onSelect: (FullscreenSqlGalleryItem) -> Unit,
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // For index 0 this is getOrNull(-1), which is null, so the first entry gets a separator;
        // the neighbour is read from itemsInlined while the item itself comes from items.
        val previous = itemsInlined.getOrNull(index - 1)
        // A date separator is shown before the first item of each local day
        if (previous == null || localDayKey(previous.createdAtMillis) != localDayKey(item.createdAtMillis)) {
            FullscreenMediaDateSeparator(item.createdAtMillis)
        }
        val presentation = presentationState.overlayState(presentationSourceKey(item)).value
        val bitmap = FullscreenSqlGalleryPolicy.railSqlThumbnail(item, presentation)?.bitmap
        FullscreenMediaThumbnail(
            item = item,
            bitmap = bitmap,
            selected = item.identity == activeIdentity,
            failed = item.identity in failedIdentities || item.hasTerminalCompactThumbnailFailure(),
            onClick = { onSelect(item) },
        )
    }
}
