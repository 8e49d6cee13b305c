/*
 * Cycles voice playback speed through a fixed ascending list.
 */
package com.alnemex.android.ui.wallet

import kotlin.math.abs

internal object VoicePlaybackSpeedPolicy {
    val speeds = listOf(1f, 1.2f, 1.5f, 1.75f, 2f)

    fun next(current: Float): Float {
        val currentIndex = speeds.indexOfFirst { abs(it - current) < 0.01f }
        val nextIndex = if (currentIndex >= 0) currentIndex + 1 else 0
        // The modulo wraps past the last entry, so 2f gives 1f; an unmatched speed (index -1) also
        // gives 1f.
        return speeds[nextIndex % speeds.size]
    }
}
