/*
 * Holds preview bitmaps in one shared LRU cache, with all access under a single lock, and clears
 * it on memory pressure.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.util.LruCache

internal object ChatPreviewBitmapMemory {
    private val lock = Any()
    private val cache = object : LruCache<String, Bitmap>(24 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Entries count in KiB, so the 24 * 1024 budget is 24 MiB; tiny bitmaps count as 1.
            return (value.allocationByteCount / 1024).coerceAtLeast(1)
        }
    }

    fun get(key: String): Bitmap? = synchronized(lock) {
        cache.get(key)
    }

    fun put(key: String, bitmap: Bitmap) = synchronized(lock) {
        cache.put(key, bitmap)
    }

    fun onTrimMemory(level: Int) {
        // Clears only at running-low or higher trim levels.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            clear()
        }
    }

    fun onLowMemory() {
        clear()
    }

    internal fun clear() = synchronized(lock) {
        cache.evictAll()
    }

    internal fun sizeKibForTesting(): Int = synchronized(lock) {
        cache.size()
    }
}
