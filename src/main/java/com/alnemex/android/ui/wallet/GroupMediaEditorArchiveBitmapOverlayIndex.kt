/*
 * Builds lookup tables over a fixed list of archive items and returns views of that list with
 * newer bitmaps swapped in. `from` indexes each item by its source key and by its stable key.
 * `apply` takes a snapshot map of overlays and returns either the base list itself or a sparse
 * replacement list. `bind` instead wraps a presentation state in a lazy list that reads overlays
 * on every `get`, and caches that wrapper per state object. An overlay counts only when its source
 * revision matches the item's and its bitmap has not been recycled.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey
import java.util.AbstractList

internal class GroupMediaEditorArchiveBitmapOverlayIndex private constructor(
    private val baseItems: List<GroupMediaEditorArchiveItem>,
    private val itemIndexBySource: Map<TimelinePresentationSourceKey, Int>,
    private val itemIndexByStableKey: Map<String, Int>,
    val stableSourceKeys: List<TimelinePresentationSourceKey>,
) {
    /**
     * Cache for `bind`, reused only when the very same state instance is passed again.
     */
    private var boundPresentationState: StableTimelinePresentationState? = null
    private var boundItems: List<GroupMediaEditorArchiveItem>? = null

    fun apply(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>,
        onReplacementAttempt: (() -> Unit)? = null,
    ): List<GroupMediaEditorArchiveItem> {
        // Returning the base list itself lets callers that compare by identity see that nothing
        // changed.
        if (baseItems.isEmpty() || overlays.isEmpty()) {
            return baseItems
        }
        // Throws IllegalStateException for more than 32 entries, before any lookup is done.
        check(overlays.size <= 32) {
            "Group gallery bitmap overlay exceeded its hard owner limit."
        }

        val replacements = LinkedHashMap<Int, GroupMediaEditorArchiveItem>(overlays.size)
        for ((sourceKey, overlay) in overlays) {
            // Overlays for sources absent from this list are skipped without invoking the
            // callback.
            val itemIndex = itemIndexBySource[sourceKey] ?: continue
            onReplacementAttempt?.invoke()
            val item = baseItems[itemIndex]
            // A differing revision means the overlay describes another version of the source, so
            // the item is kept.
            if (item.presentation.sourceRevision != overlay.sourceRevision) {
                continue
            }
            val bitmap = overlay.mediaBitmap
                ?.takeIf { !it.bitmap.isRecycled }
                ?: continue
            // An item that already holds an equal bitmap gets no replacement; if that is true for
            // every overlay, the base list is returned below.
            if (item.mediaBitmap != bitmap) {
                replacements[itemIndex] = item.copy(mediaBitmap = bitmap)
            }
        }
        if (replacements.isEmpty()) return baseItems
        return GroupMediaEditorArchiveOverlayList(baseItems, replacements)
    }

    fun bind(
        overlays: StableTimelinePresentationState,
    ): List<GroupMediaEditorArchiveItem> {
        // Safe to unwrap because `boundItems` is always assigned together with
        // `boundPresentationState`.
        if (boundPresentationState === overlays) return checkNotNull(boundItems)
        // This list reads overlays lazily in `get`, so later overlay values show through without
        // rebinding.
        val items = StableGroupMediaEditorArchiveOverlayList(overlays)
        boundPresentationState = overlays
        boundItems = items
        return items
    }

    /**
     * Output follows the iteration order of `selectedKeys`. Keys not in the index, and indices
     * beyond the end of `renderedItems`, are dropped.
     */
    fun selectedItems(
        renderedItems: List<GroupMediaEditorArchiveItem>,
        selectedKeys: Set<String>,
    ): List<GroupMediaEditorArchiveItem> {
        return ArrayList<GroupMediaEditorArchiveItem>().apply {
            for (key in selectedKeys) {
                // The index refers to base positions, so `renderedItems` must keep the base order,
                // as the lists from `apply` and `bind` do.
                val index = itemIndexByStableKey[key] ?: continue
                renderedItems.getOrNull(index)?.let(::add)
            }
        }
    }

    private inner class StableGroupMediaEditorArchiveOverlayList(
        private val overlays: StableTimelinePresentationState,
    ) : AbstractList<GroupMediaEditorArchiveItem>() {
        override val size: Int get() = baseItems.size

        override fun get(index: Int): GroupMediaEditorArchiveItem {
            val item = baseItems[index]
            // The current overlay for this item's source is looked up on each call, so nothing is
            // cached per index.
            val overlay = overlays.overlayState(
                TimelinePresentationSourceKey(
                    item.presentation.sourceKind,
                    item.presentation.sourceId,
                ),
            ).value
            if (overlay == null || overlay.sourceRevision != item.presentation.sourceRevision) {
                return item
            }
            val bitmap = overlay.mediaBitmap
                ?.takeIf { !it.bitmap.isRecycled }
                ?: return item
            return if (item.mediaBitmap == bitmap) item else item.copy(mediaBitmap = bitmap)
        }

        // Compared by identity rather than by contents.
        override fun hashCode(): Int = System.identityHashCode(this)

        override fun equals(other: Any?): Boolean = this === other
    }

    companion object {
        /**
         * `onItemAccess` runs once per item. If two items share a source key or a stable key, the
         * later index overwrites the earlier one, so only the last such item is reachable.
         */
        fun from(
            items: List<GroupMediaEditorArchiveItem>,
            onItemAccess: (() -> Unit)? = null,
        ): GroupMediaEditorArchiveBitmapOverlayIndex {
            val bySource = LinkedHashMap<TimelinePresentationSourceKey, Int>()
            val byStableKey = LinkedHashMap<String, Int>()
            val sourceKeys = ArrayList<TimelinePresentationSourceKey>(items.size)
            items.forEachIndexed { index, item ->
                onItemAccess?.invoke()
                val sourceKey = TimelinePresentationSourceKey(
                    item.presentation.sourceKind,
                    item.presentation.sourceId,
                )
                bySource[sourceKey] = index
                byStableKey[item.stableKey] = index
                sourceKeys += sourceKey
            }
            return GroupMediaEditorArchiveBitmapOverlayIndex(
                baseItems = items,
                itemIndexBySource = bySource,
                itemIndexByStableKey = byStableKey,
                stableSourceKeys = sourceKeys,
            )
        }
    }
}
