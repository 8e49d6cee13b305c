/*
 * Maps a 0–1 fraction from pass 0, 1 or 2 into the bands 0–0.32, 0.33–0.65 and 0.66–0.99 of one
 * overall progress value, and throws for any other pass index.
 */
package com.alnemex.android.ui.wallet

object ChatVideoMultiPassProgress {
    private const val firstPassEnd = 0.32f
    private const val secondPassStart = 0.33f
    private const val secondPassEnd = 0.65f
    private const val finalPassStart = 0.66f
    private const val finalPassEnd = 0.99f

    fun mappedFraction(passIndex: Int, fraction: Float): Float {
        val clamped = fraction.coerceIn(0f, 1f)
        return when (passIndex) {
            0 -> clamped * firstPassEnd
            // For example, pass 1 at 0.5 maps to 0.33 + 0.5 × 0.32 = 0.49.
            1 -> secondPassStart + clamped * (secondPassEnd - secondPassStart)
            2 -> finalPassStart + clamped * (finalPassEnd - finalPassStart)
            else -> error("Only the initial pass and two retries are supported.")
        }
    }
}
