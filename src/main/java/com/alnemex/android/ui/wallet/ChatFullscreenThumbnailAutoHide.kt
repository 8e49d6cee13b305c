package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong

/**
 * Re-arms the thumbnail strip's auto-hide: it stays protected, and shown, for delayMillis from now.
 */
internal fun updateThumbnailAutoHideDelay(
    protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    thumbnailAutoHideDelayMillis: MutableState<Long>,
    delayMillis: Long,
) {
    protectedThumbnailAutoHideUntilMillis.value = System.currentTimeMillis() + delayMillis
    thumbnailAutoHideDelayMillis.value = delayMillis
}

internal fun MutableState<Long>.hasProtectedThumbnailAutoHideDelay(): Boolean =
    System.currentTimeMillis() < value

internal fun MutableState<Boolean>.setShowThumbnailStrip(visible: Boolean) {
    value = visible
}

/**
 * Hides the strip at once and drops any protection left.
 */
internal fun hideThumbnailStripNow(
    protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    showThumbnailStrip: MutableState<Boolean>,
) {
    protectedThumbnailAutoHideUntilMillis.value = 0L
    showThumbnailStrip.value = false
}

/** Asks the pager to show the identity; each request gets a new generation, so repeats count. */
internal fun requestThumbnailPagerIdentity(
    generation: AtomicLong,
    request: MutableState<FullscreenThumbnailPagerRequest?>,
    identity: FullscreenSqlMediaIdentity,
) {
    request.value = FullscreenThumbnailPagerRequest(identity = identity, generation = generation.incrementAndGet())
}
