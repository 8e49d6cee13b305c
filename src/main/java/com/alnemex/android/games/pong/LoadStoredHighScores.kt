/*
 * Suspends while the store loads saved high scores, returning its list unchanged.
 */
package com.alnemex.android.games.pong

internal suspend fun loadStoredHighScores(highScoreStore: AlneMexPongHighScoreStore): List<AlneMexPongHighScore> {
    return highScoreStore.loadHighScores()
}
