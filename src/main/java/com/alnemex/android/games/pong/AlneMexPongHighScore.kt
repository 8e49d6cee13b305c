/*
 * One stored high-score entry with its player, score, level and time.
 */
package com.alnemex.android.games.pong

data class AlneMexPongHighScore(
    val id: Long,
    val playerName: String,
    val score: Long,
    val level: Int,
    val achievedAtMillis: Long,
)
