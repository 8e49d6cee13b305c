package com.alnemex.android.ui.wallet

/** Throttles progress notifications by fraction delta and elapsed time. */
class ChatVideoTranscodeProgressGate(
    private val minimumFractionDelta: Float = 0.02f,
    private val maximumSilenceMillis: Long = 500L,
) {
    private var lastFraction = -1f
    private var lastEmissionMillis = Long.MIN_VALUE

    /** Returns a monotonically nondecreasing accepted value, or null when the update is suppressed. */
    fun acceptedFraction(fraction: Float, nowMillis: Long): Float? {
        val clamped = fraction.coerceIn(0f, 1f)
        val firstProgress = lastFraction < 0f
        val completed = clamped >= 1f
        val significantProgress = clamped - lastFraction >= minimumFractionDelta
        // With the defaults, 0.10 after 0.09 emits only once 500 ms have passed.
        val timedProgress = lastEmissionMillis == Long.MIN_VALUE ||
            nowMillis - lastEmissionMillis >= maximumSilenceMillis
        if (!(firstProgress || completed || significantProgress || timedProgress)) return null
        // A lower value never emits, even after the silence limit, which keeps the output
        // nondecreasing.
        if (!firstProgress && clamped < lastFraction) return null

        lastFraction = maxOf(lastFraction, clamped)
        lastEmissionMillis = nowMillis
        return lastFraction
    }
}
