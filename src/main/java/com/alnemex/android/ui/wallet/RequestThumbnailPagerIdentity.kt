package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicLong

/**
 * Asks the pager to move to the identity. Each request takes a new generation, so tapping the
 * same thumbnail again makes an unequal request.
 */
internal fun requestThumbnailPagerIdentity(
    thumbnailPagerRequestGeneration: AtomicLong,
    thumbnailPagerRequest: MutableState<FullscreenThumbnailPagerRequest?>,
    identity: FullscreenSqlMediaIdentity,
) {
    thumbnailPagerRequest.value = FullscreenThumbnailPagerRequest(
        identity = identity,
        generation = thumbnailPagerRequestGeneration.incrementAndGet(),
    )
}
