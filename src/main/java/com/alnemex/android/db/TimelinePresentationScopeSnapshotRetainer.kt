/*
 * Keeps a small least-recently-used cache of presentation snapshots, bound to one bitmap cache
 * scope at a time. seed activates a bitmap scope, clearing every entry when it changes, and
 * returns any cached snapshot. retain and remove act only when their bitmap scope matches the
 * active one, so seed has to run first. Retention is bounded by scope count, total rows and total
 * decoded bitmap bytes. All access is serialized on one lock.
 */
package com.alnemex.android.db

import kotlin.ranges.coerceAtLeast

internal class TimelinePresentationScopeSnapshotRetainer(
    private val maximumScopes: Int = 2,
    private val maximumRows: Int = 4_000,
    private val maximumDecodedBitmapBytes: Long = 24L * 1024L * 1024L,
) {
    private val lock = Any()
    /**
     * The third argument true makes iteration access-ordered, so the lookup in seed and the write
     * in retain both mark an entry as recently used.
     */
    private val snapshots = LinkedHashMap<TimelinePresentationScopeRetentionKey, TimelinePresentationSnapshot>(
        maximumScopes.coerceAtLeast(1),
        0.75f,
        true,
    )
    private var activeBitmapScope: SqlPresentationBitmapCacheScope? = null

    fun seed(
        key: TimelinePresentationScopeRetentionKey,
        bitmapScope: SqlPresentationBitmapCacheScope,
    ): TimelinePresentationSnapshot? = synchronized(lock) {
        activateScopeLocked(bitmapScope)
        snapshots[key]
    }

    fun retain(
        key: TimelinePresentationScopeRetentionKey,
        bitmapScope: SqlPresentationBitmapCacheScope,
        snapshot: TimelinePresentationSnapshot,
    ) {
        synchronized(lock) {
            // A snapshot from another bitmap scope, or one without authoritative metadata, is
            // ignored and leaves any cached entry in place.
            if (activeBitmapScope != bitmapScope || !snapshot.metadataAuthoritative) return
            // A failed or oversized snapshot also evicts the older entry under the same key, so a
            // stale snapshot is not served later.
            if (
                snapshot.hasReadFailure ||
                snapshot.renderRows.size > maximumRows.coerceAtLeast(0) ||
                snapshot.decodedBitmapBytes > maximumDecodedBitmapBytes.coerceAtLeast(0L)
            ) {
                snapshots.remove(key)
                return
            }
            snapshots[key] = snapshot.withoutRetainedCompactBlobBytes()
            trimToBoundsLocked()
        }
    }

    fun remove(
        key: TimelinePresentationScopeRetentionKey,
        bitmapScope: SqlPresentationBitmapCacheScope,
    ) {
        synchronized(lock) {
            if (activeBitmapScope == bitmapScope) {
                snapshots.remove(key)
            }
        }
    }

    internal fun retainedScopeCountForTesting(): Int = synchronized(lock) { snapshots.size }

    internal fun retainedRowCountForTesting(): Int = synchronized(lock) {
        snapshots.values.sumOf { snapshot -> snapshot.renderRows.size }
    }

    internal fun retainedDecodedBitmapBytesForTesting(): Long = synchronized(lock) {
        snapshots.values.sumOf { snapshot -> snapshot.decodedBitmapBytes }
    }

    private fun activateScopeLocked(bitmapScope: SqlPresentationBitmapCacheScope) {
        if (activeBitmapScope == bitmapScope) return
        snapshots.clear()
        activeBitmapScope = bitmapScope
    }

    // The map is access-ordered, so the first entry is the least recently used one.
    private fun trimToBoundsLocked() {
        // Totals are recomputed on every pass, and negative limits are coerced to zero, which
        // empties the map. With maximumScopes 2, retaining a third key makes one pass remove the
        // eldest entry.
        while (
            snapshots.size > maximumScopes.coerceAtLeast(0) ||
            snapshots.values.sumOf { snapshot -> snapshot.renderRows.size } > maximumRows.coerceAtLeast(0) ||
            snapshots.values.sumOf { snapshot -> snapshot.decodedBitmapBytes } >
                maximumDecodedBitmapBytes.coerceAtLeast(0L)
        ) {
            val iterator = snapshots.entries.iterator()
            if (!iterator.hasNext()) return
            iterator.next()
            iterator.remove()
        }
    }
}
