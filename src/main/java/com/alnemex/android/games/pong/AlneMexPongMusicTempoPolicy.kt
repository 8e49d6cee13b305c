package com.alnemex.android.games.pong

import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Maps the effective ball speed to a bounded playback-rate target.
 */
internal object AlneMexPongMusicTempoPolicy {
    const val MIN_RATE = 0.75
    const val NORMAL_RATE = 1.0
    const val MAX_RATE = 4.0

    /** Time constant of the exponential ramp toward the target rate. */
    const val RAMP_TIME_CONSTANT_SECONDS = 0.65

    fun targetRate(effectiveBallSpeed: Double): Double {
        if (!effectiveBallSpeed.isFinite() || effectiveBallSpeed <= 0.0) return NORMAL_RATE
        // Ball speed at which the loop plays at the normal rate.
        val baseline = 520.0
        // The square root grows tempo more slowly than speed. At 2080 (four times the baseline)
        // the rate is 2.0. Below about 292 the rate stays at 0.75, and above 8320 it stays at 4.0.
        return sqrt(effectiveBallSpeed / baseline).coerceIn(MIN_RATE, MAX_RATE)
    }

    /** First-order smoothing from the current rate toward the target rate. */
    fun nextRate(
        currentRate: Double,
        targetRate: Double,
        deltaSeconds: Double,
    ): Double {
        val current = currentRate.coerceIn(MIN_RATE, MAX_RATE)
        val target = targetRate.coerceIn(MIN_RATE, MAX_RATE)
        // A non-finite or non-positive step returns the clamped current rate unchanged.
        if (!deltaSeconds.isFinite() || deltaSeconds <= 0.0) return current
        // The weight depends only on elapsed time, not frame count. After 0.65 s about 63% of the
        // gap is closed.
        val weight = 1.0 - exp(-deltaSeconds / RAMP_TIME_CONSTANT_SECONDS)
        return (current + (target - current) * weight).coerceIn(MIN_RATE, MAX_RATE)
    }
}
