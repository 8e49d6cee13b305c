/*
 * Computes a protection deadline and the auto-hide delay it enforces for fullscreen thumbnails.
 */
package com.alnemex.android.ui.wallet

import kotlin.math.max

object FullscreenMediaThumbnailAutoHidePolicy {
    /**
     * Combines a still-future deadline with now plus requested, counted only if the request
     * reaches the interaction delay; returns the later one, or null when neither applies.
     */
    fun protectedUntilMillis(
        nowMillis: Long,
        requestedDelayMillis: Long,
        interactionDelayMillis: Long,
        currentProtectedUntilMillis: Long?,
    ): Long? = listOfNotNull(
        currentProtectedUntilMillis?.takeIf { it > nowMillis },
        if (requestedDelayMillis >= interactionDelayMillis) nowMillis + requestedDelayMillis else null,
    ).maxOrNull()

    fun effectiveDelayMillis(
        requestedDelayMillis: Long,
        nowMillis: Long,
        protectedUntilMillis: Long?,
    ): Long {
        val remainingProtectionMillis = protectedUntilMillis
            ?.takeIf { it > nowMillis }
            ?.minus(nowMillis)
            ?: 0L
        // E.g. now 1000, protected until 3000, requested 500: max(500, 2000) = 2000.
        return max(requestedDelayMillis, remainingProtectionMillis)
    }
}
