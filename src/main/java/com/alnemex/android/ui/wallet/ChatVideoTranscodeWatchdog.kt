/*
 * Computes a transcode timeout of ten times the duration plus one minute of setup grace, clamped
 * to two to thirty minutes, and saturates instead of overflowing.
 */
package com.alnemex.android.ui.wallet

object ChatVideoTranscodeWatchdog {
    const val minimumTimeoutMillis = 120_000L
    const val maximumTimeoutMillis = 1_800_000L
    private const val durationMultiplier = 10L
    private const val setupGraceMillis = 60_000L

    fun timeoutMillis(durationMillis: Long): Long {
        val normalizedDuration = durationMillis.coerceAtLeast(1)
        val proportional = if (normalizedDuration > Long.MAX_VALUE / durationMultiplier) {
            Long.MAX_VALUE
        } else {
            normalizedDuration * durationMultiplier
        }
        val withSetup = if (proportional > Long.MAX_VALUE - setupGraceMillis) {
            Long.MAX_VALUE
        } else {
            proportional + setupGraceMillis
        }
        // For example, 30 s gives 300 000 + 60 000 = 360 000 ms, while 5 s gives 110 000 ms, which
        // is raised to 120 000.
        return withSetup.coerceIn(minimumTimeoutMillis, maximumTimeoutMillis)
    }
}
