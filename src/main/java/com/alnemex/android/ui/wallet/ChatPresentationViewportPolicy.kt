/*
 * Picks the owner count and bitmap surface to request from the visible source count and scroll
 * state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlPresentationBitmapSurface

internal object ChatPresentationViewportPolicy {
    fun requestProfile(
        visibleSourceCount: Int,
        isScrollInProgress: Boolean,
    ): ChatPresentationViewportRequestProfile {
        val visible = visibleSourceCount.coerceAtLeast(0)
        return if (isScrollInProgress) {
            // While scrolling, the count is clamped to 8..16: 3 visible gives 8, 20 gives 16.
            ChatPresentationViewportRequestProfile(
                requestedOwnerCount = visible.coerceAtLeast(8).coerceAtMost(16),
                bitmapSurface = SqlPresentationBitmapSurface.ViewerRail,
            )
        } else {
            // When idle, the request is always 16, whatever the count.
            ChatPresentationViewportRequestProfile(
                requestedOwnerCount = visible.coerceAtLeast(16).coerceAtMost(16),
                bitmapSurface = SqlPresentationBitmapSurface.Timeline,
            )
        }
    }
}
