/*
 * Holds the immutable placement, start time and angle of one blocker.
 */
package com.alnemex.android.games.pong

data class AlneMexPongBlocker(
    val level: Int,
    val slot: Int,
    val key: Long,
    val startSeconds: Double,
    val centerX: Double,
    val centerY: Double,
    val angleRadians: Double,
)
