/*
 * Immutable snapshot of one Pong run, holding its phase, level, score, misses, countdown, ball and
 * paddle positions and an optional blocker, plus values derived from them for display.
 */
package com.alnemex.android.games.pong

data class AlneMexPongGameState(
    val phase: AlneMexPongPhase = AlneMexPongPhase.Ready,
    val runId: Long = 0L,
    val level: Int = 1,
    val score: Long = 0L,
    val misses: Int = 0,
    val remainingSeconds: Double = 60.0,
    val speedQuarter: Int = 0,
    val effectiveBallSpeed: Double = 520.0,
    val ballX: Double = 800.0,
    val ballY: Double = 450.0,
    val ballVelocityX: Double = 0.0,
    val ballVelocityY: Double = 0.0,
    val leftPaddleY: Double = 450.0,
    val rightPaddleY: Double = 450.0,
    val blocker: AlneMexPongBlocker? = null,
    val collisionSerial: Long = 0L,
) {
    /**
     * Rounds the countdown up, so 0.2 seconds left shows as 1, and clamps negative time to 0.
     */
    val displayedSeconds: Int
        get() = kotlin.math.ceil(remainingSeconds.coerceAtLeast(0.0)).toInt()

    // A run allows ten misses in total.
    val remainingAttempts: Int
        get() = (10 - misses).coerceAtLeast(0)
}
