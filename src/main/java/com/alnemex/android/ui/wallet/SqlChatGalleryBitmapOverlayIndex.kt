/*
 * Indexes a fixed list of gallery items by source key and by stable key, so bitmap overlays can be
 * laid over them without rebuilding the list. from builds both indexes in one pass over the items.
 * apply returns a list with at most 32 replaced items: revision-matched, unrecycled overlay
 * bitmaps go in first, then retained thumbnails fill items that still lack a bitmap. bind instead
 * returns a live view that looks up each item's overlay on every read, and it reuses that view
 * while the same state object is passed. exactThumbnails yields valid overlay bitmaps keyed by
 * stable key, in the shape apply accepts as retained thumbnails.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationSourceKey

internal class SqlChatGalleryBitmapOverlayIndex private constructor(
    private val baseItems: List<SqlChatGalleryItem>,
    private val itemIndexBySource: Map<TimelinePresentationSourceKey, Int>,
    private val itemIndexByStableKey: Map<String, Int>,
    val stableSourceKeys: List<TimelinePresentationSourceKey>,
    val liveStableKeys: Set<String>,
) {
    /**
     * Identity cache for bind: the last state passed in and the list built for it, always assigned
     * together.
     */
    private var boundPresentationState: StableTimelinePresentationState? = null
    private var boundItems: List<SqlChatGalleryItem>? = null

    /**
     * Skips overlays whose source key isn't indexed, whose revision differs from the item's, or
     * whose bitmap is recycled; an empty overlay map gives an empty result.
     */
    fun exactThumbnails(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>,
    ): Map<String, SqlCompactBitmap> = buildMap {
        overlays.forEach { (sourceKey, overlay) ->
            val sourceIndex = itemIndexBySource[sourceKey] ?: return@forEach
            val item = baseItems[sourceIndex]
            if (item.presentation.sourceRevision != overlay.sourceRevision) {
                return@forEach
            }
            overlay.mediaBitmap
                ?.takeUnless { it.bitmap.isRecycled }
                ?.let { put(item.stableKey, it) }
        }
    }

    fun apply(
        overlays: Map<TimelinePresentationSourceKey, TimelinePresentationBitmapOverlay>,
        retainedThumbnails: Map<String, SqlCompactBitmap> = emptyMap(),
        onReplacementAttempt: (() -> Unit)? = null,
    ): List<SqlChatGalleryItem> {
        // Fast path: the base list itself is returned when there is nothing to lay over it.
        if (baseItems.isEmpty() || (overlays.isEmpty() && retainedThumbnails.isEmpty())) {
            return baseItems
        }
        // Throws IllegalStateException when more than 32 overlays arrive, before any of them is
        // matched to an item.
        check(overlays.size <= 32) {
            "Gallery bitmap overlay exceeded its hard owner limit."
        }
        val updates = LinkedHashMap<Int, SqlChatGalleryItem>()
        overlays.forEach { (sourceKey, overlay) ->
            val sourceIndex = itemIndexBySource[sourceKey] ?: return@forEach
            // Called once for each overlay whose source key is indexed, even if the revision or
            // bitmap check then rejects it.
            onReplacementAttempt?.invoke()
            val item = updates[sourceIndex] ?: baseItems[sourceIndex]
            if (item.presentation.sourceRevision != overlay.sourceRevision) {
                return@forEach
            }
            val bitmap = overlay.mediaBitmap
                ?.takeUnless { seeded -> seeded.bitmap.isRecycled }
                ?: return@forEach
            // An item already holding this bitmap is not copied, so it does not count toward the
            // 32-update limit.
            if (item.mediaBitmap != bitmap) {
                updates[sourceIndex] = item.copy(mediaBitmap = bitmap)
            }
        }
        // Runs after the overlays, so an overlay bitmap wins over a retained one; once 32 updates
        // exist, further thumbnails are skipped.
        retainedThumbnails.forEach { (stableKey, seeded) ->
            if (updates.size >= 32 ||
                seeded.bitmap.isRecycled
            ) {
                return@forEach
            }
            val sourceIndex = itemIndexByStableKey[stableKey] ?: return@forEach
            val item = updates[sourceIndex] ?: baseItems[sourceIndex]
            // Only items with no bitmap yet, including any set by the overlay loop above, receive
            // a retained thumbnail.
            if (item.mediaBitmap == null) {
                updates[sourceIndex] = item.copy(mediaBitmap = seeded)
            }
        }
        check(updates.size <= 32) {
            "Gallery sparse thumbnail replacements exceeded their hard owner limit."
        }
        if (updates.isEmpty()) {
            // Nothing was replaced, so the original list is returned without copying.
            return baseItems
        }
        return SqlChatGalleryOverlayList(baseItems, updates)
    }

    /**
     * The state is compared by identity: passing the same object again returns the same list
     * instance.
     */
    fun bind(
        overlays: StableTimelinePresentationState,
    ): List<SqlChatGalleryItem> {
        if (boundPresentationState === overlays) {
            return checkNotNull(boundItems)
        }
        // The view is not precomputed; overlays are resolved on each get.
        val stableItems = StableSqlChatGalleryOverlayList(overlays)
        boundPresentationState = overlays
        boundItems = stableItems
        return stableItems
    }

    /**
     * Result order follows selectedKeys. A key that is unknown, or whose base index is outside
     * renderedItems, is dropped, so renderedItems must keep the base order.
     */
    fun selectedItems(
        renderedItems: List<SqlChatGalleryItem>,
        selectedKeys: Set<String>,
    ): List<SqlChatGalleryItem> = selectedKeys.mapNotNull { stableKey ->
        itemIndexByStableKey[stableKey]?.let(renderedItems::getOrNull)
    }

    private inner class StableSqlChatGalleryOverlayList(
        private val overlays: StableTimelinePresentationState,
    ) : java.util.AbstractList<SqlChatGalleryItem>() {
        override val size: Int
            get() = baseItems.size

        override fun get(index: Int): SqlChatGalleryItem {
            val item = baseItems[index]
            val sourceKey = TimelinePresentationSourceKey(
                sourceKind = item.presentation.sourceKind,
                sourceId = item.presentation.sourceId,
            )
            // Reads the overlay's current value at call time, so repeated gets can return
            // different bitmaps as the state changes.
            val overlay = overlays.overlayState(sourceKey).value
            if (overlay == null || item.presentation.sourceRevision != overlay.sourceRevision) {
                return item
            }
            val bitmap = overlay.mediaBitmap
                ?.takeUnless { seeded -> seeded.bitmap.isRecycled }
                ?: return item
            return if (item.mediaBitmap == bitmap) item else item.copy(mediaBitmap = bitmap)
        }

        /**
         * Equality and hash are by identity, so a view built from a new state never equals an
         * earlier one, even when it yields the same items.
         */
        override fun hashCode(): Int = System.identityHashCode(this)

        override fun equals(other: Any?): Boolean = this === other
    }

    internal companion object {
        /**
         * onItemAccess runs once per item. With duplicate keys the later item wins in both maps:
         * stable keys a, b, a give a→2 and liveStableKeys {a, b}, while stableSourceKeys keeps
         * every entry.
         */
        fun from(
            items: List<SqlChatGalleryItem>,
            onItemAccess: (() -> Unit)? = null,
        ): SqlChatGalleryBitmapOverlayIndex {
            val sourceIndex = LinkedHashMap<TimelinePresentationSourceKey, Int>()
            val stableKeyIndex = LinkedHashMap<String, Int>()
            // Both indexes and both key collections are filled in a single pass over the items.
            val orderedSourceKeys = ArrayList<TimelinePresentationSourceKey>(items.size)
            val liveKeys = LinkedHashSet<String>(items.size)
            items.forEachIndexed { index, item ->
                onItemAccess?.invoke()
                val sourceKey = TimelinePresentationSourceKey(
                    sourceKind = item.presentation.sourceKind,
                    sourceId = item.presentation.sourceId,
                )
                sourceIndex[sourceKey] = index
                stableKeyIndex[item.stableKey] = index
                orderedSourceKeys.add(sourceKey)
                liveKeys.add(item.stableKey)
            }
            return SqlChatGalleryBitmapOverlayIndex(
                baseItems = items,
                itemIndexBySource = sourceIndex,
                itemIndexByStableKey = stableKeyIndex,
                stableSourceKeys = orderedSourceKeys,
                liveStableKeys = liveKeys,
            )
        }
    }
}
