/*
 * Suspending lookup of the warm fullscreen image cache key, built from the media's identity,
 * presentation and local path, which can yield null.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

private class ResolvedWarmCacheKey(private val media: ChatFullscreenMedia) : suspend (CoroutineScope) -> FullscreenWarmImageCacheKey? {
    override suspend fun invoke(p1: CoroutineScope): FullscreenWarmImageCacheKey? =
        fullscreenWarmImageCacheKey(media.identity, media.presentation, media.localPath)
}
