package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import com.alnemex.android.db.SqlPresentationBitmapCacheScope
import com.alnemex.android.db.SqlPresentationBitmapMemory

/**
 * Thread-safe, scope-checked warm bitmap cache for fullscreen images.
 * Cached bitmaps may be shared with callers, so this cache never recycles them.
 * Entry/byte bounds are enforced atomically; empty, recycled, or oversized bitmaps are not cached.
 */
class FullscreenWarmImageCache internal constructor(
    private val maximumEntries: Int = 4,
    private val maximumBytes: Long = 32L * 1024L * 1024L,
    private val isScopeCurrent: (SqlPresentationBitmapCacheScope) -> Boolean = {
        SqlPresentationBitmapMemory.isCurrent(it)
    },
) {
    private val lock = Any()
    // Access order (true) puts the least recently used entry first, so it is evicted first. Reads
    // through get also reorder entries.
    private val entries = LinkedHashMap<FullscreenWarmImageCacheKey, Bitmap>(
        maximumEntries.coerceAtLeast(1),
        0.75f,
        true,
    )
    private var activeScope: SqlPresentationBitmapCacheScope? = null

    init {
        require(maximumEntries > 0)
        require(maximumBytes > 0L)
    }

    /** Drops all bitmaps when the active scope changes; returns false for a stale scope. */
    fun activateScope(scope: SqlPresentationBitmapCacheScope): Boolean {
        // Checked again under the lock in case the scope changes before the lock is taken.
        if (!isScopeCurrent(scope)) return false
        return synchronized(lock) {
            if (!isScopeCurrent(scope)) false else {
                activateLocked(scope)
                true
            }
        }
    }

    /** Returns only an unrecycled cache-owned entry; invalidates malformed leftovers. */
    fun peek(scope: SqlPresentationBitmapCacheScope, key: FullscreenWarmImageCacheKey): Bitmap? {
        if (!isScopeCurrent(scope)) return null
        return synchronized(lock) {
            if (!isScopeCurrent(scope)) return@synchronized null
            activateLocked(scope)
            // A recycled or zero-sized leftover is removed so later calls never return it.
            entries[key]?.takeIf(::isUsableWarmImage) ?: run {
                entries.remove(key)
                null
            }
        }
    }

    /**
     * Retains [candidate] under an atomic get-or-put and returns the canonical entry.
     * The caller must pass an unrecycled bitmap and leave it live (it is shared).
     */
    fun retain(
        scope: SqlPresentationBitmapCacheScope,
        key: FullscreenWarmImageCacheKey,
        candidate: Bitmap,
    ): Bitmap? {
        if (!isScopeCurrent(scope)) return null
        return synchronized(lock) {
            if (!isScopeCurrent(scope)) return@synchronized null
            activateLocked(scope)

            val existing = entries[key]
            // A usable existing entry wins and the candidate is not stored, so callers must use
            // the returned bitmap.
            if (existing != null && isUsableWarmImage(existing)) {
                return@synchronized existing
            }

            entries.remove(key)
            // Each size counts as at least 1 byte. A bitmap larger than maximumBytes on its own is
            // never cached.
            if (!isUsableWarmImage(candidate) ||
                candidate.allocationByteCount.toLong().coerceAtLeast(1L) > maximumBytes
            ) {
                return@synchronized null
            }
            entries[key] = candidate
            trimToBounds()
            // This is the candidate. It is the most recent entry and fits alone, so trimming
            // removes older entries first.
            entries[key]
        }
    }

    internal fun entryCountForTesting(): Int = synchronized(lock) { entries.size }

    internal fun byteCountForTesting(): Long = synchronized(lock) {
        entries.values.sumOf { it.allocationByteCount.toLong().coerceAtLeast(1L) }
    }

    fun clear() = synchronized(lock) {
        entries.clear()
        // With no active scope, the next activation accepts whichever scope is current.
        activeScope = null
    }

    private fun activateLocked(scope: SqlPresentationBitmapCacheScope) {
        // The same scope keeps its entries. Any other scope empties the cache before use.
        if (activeScope == scope) return
        entries.clear()
        activeScope = scope
    }

    private fun trimToBounds() {
        while (
            entries.size > maximumEntries ||
            entries.values.sumOf { it.allocationByteCount.toLong().coerceAtLeast(1L) } > maximumBytes
        ) {
            // The iterator's first element is the least recently used entry.
            val oldest = entries.entries.iterator()
            if (!oldest.hasNext()) return
            oldest.next()
            oldest.remove()
        }
    }

    private fun isUsableWarmImage(bitmap: Bitmap): Boolean =
        !bitmap.isRecycled && bitmap.width > 0 && bitmap.height > 0
}
