/*
 * Decides which gallery thumbnails stay cached between refreshes, keeping only those whose keys
 * are still live and whose bitmaps are not recycled. Previously retained thumbnails keep their old
 * order at the front. Freshly presented ones move to the end, and the oldest are evicted until at
 * most 32 entries and 24 MiB remain.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

internal object ChatMediaGalleryThumbnailRetentionPolicy {
    /**
     * Derives live keys from every item, and presented thumbnails from items that have a media
     * bitmap; if two items share a key, toMap keeps the last bitmap.
     */
    fun retain(
        previous: ChatMediaGalleryThumbnailRetentionState,
        items: List<SqlChatGalleryItem>,
    ): ChatMediaGalleryThumbnailRetentionState = retain(
        previous = previous,
        liveKeys = items.asSequence()
            .map(SqlChatGalleryItem::stableKey)
            .toSet(),
        presentedThumbnails = items.mapNotNull { item ->
            item.mediaBitmap?.let { item.stableKey to it }
        }.toMap(),
    )

    fun retain(
        previous: ChatMediaGalleryThumbnailRetentionState,
        liveKeys: Set<String>,
        presentedThumbnails: Map<String, SqlCompactBitmap>,
    ): ChatMediaGalleryThumbnailRetentionState {
        val retained = linkedMapOf<String, SqlCompactBitmap>()

        // Removing before inserting moves an existing key to the end of the linked map, so
        // previous [A, B] with A presented again becomes [B, A].
        fun retain(stableKey: String, thumbnail: SqlCompactBitmap) {
            if (!thumbnail.bitmap.isRecycled && stableKey in liveKeys) {
                retained.remove(stableKey)
                retained[stableKey] = thumbnail
            }
        }

        previous.orderedThumbnails.forEach {
            if (it.stableKey in liveKeys && !it.compactBitmap.bitmap.isRecycled) {
                retained[it.stableKey] = it.compactBitmap
            }
        }
        presentedThumbnails.forEach { (stableKey, thumbnail) -> retain(stableKey, thumbnail) }

        // The byte total sums allocationByteCount, so it counts each bitmap's whole allocation.
        var retainedByteCount = retained.values.sumOf { thumbnail ->
            thumbnail.bitmap.allocationByteCount.toLong()
        }
        // Evict the oldest entries until at most 32 thumbnails and 24 MiB remain.
        val iterator = retained.iterator()
        // Eviction walks from the head, the least recently presented entry. With 34 entries under
        // the byte cap, the first two are removed.
        while (iterator.hasNext() && (
                retained.size > 32 ||
                    retainedByteCount > 25_165_824L
                )
        ) {
            val evicted = iterator.next()
            // The running total is lowered with each removal so the byte check sees the reduced
            // size.
            retainedByteCount -= evicted.value.bitmap.allocationByteCount.toLong()
            iterator.remove()
        }

        return ChatMediaGalleryThumbnailRetentionState(
            orderedThumbnails = retained.map { (stableKey, compactBitmap) ->
                ChatMediaGalleryRetainedThumbnail(stableKey, compactBitmap)
            },
        )
    }
}
