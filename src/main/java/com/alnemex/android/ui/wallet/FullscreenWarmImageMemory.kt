/*
 * Holds one shared warm image cache, binds it to the current access scope on request, and empties
 * it on low memory or at trim levels from the threshold upward.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlPresentationBitmapMemory

internal object FullscreenWarmImageMemory {
    private const val fullscreenWarmImageClearTrimLevel = 10

    val cache = FullscreenWarmImageCache()

    fun activateCurrentScope() {
        // The returned flag is ignored, so for a stale scope the cache keeps its entries and its
        // previous scope.
        cache.activateScope(SqlPresentationBitmapMemory.currentAccessScope())
    }

    fun onTrimMemory(level: Int) {
        if (level >= fullscreenWarmImageClearTrimLevel) {
            cache.clear()
        }
    }

    @Suppress("unused")
    fun onLowMemory() {
        cache.clear()
    }
}
