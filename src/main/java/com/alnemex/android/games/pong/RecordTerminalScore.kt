/*
 * Saves a finished game's score and level under the entered name, with a fallback name, returning
 * the store's resulting list.
 */
package com.alnemex.android.games.pong

internal suspend fun recordTerminalScore(
    highScoreStore: AlneMexPongHighScoreStore,
    rawPlayerName: String,
    defaultPlayerName: String,
    terminalState: AlneMexPongGameState,
): List<AlneMexPongHighScore> {
    return highScoreStore.recordScore(
        rawPlayerName,
        defaultPlayerName,
        terminalState.score,
        terminalState.level,
    )
}
