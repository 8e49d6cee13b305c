/*
 * Cleans player names and ranks scores: names are trimmed and cut to 20 code points, blank names
 * fall back to a cleaned default, and lists are sorted and capped at five.
 */
package com.alnemex.android.games.pong

object AlneMexPongHighScorePolicy {
    const val MAX_PLAYER_NAME_CODE_POINTS = 20
    const val MAX_ENTRIES = 5

    fun normalizedOptionalPlayerName(raw: String): String =
        takeCodePoints(raw.trim(), MAX_PLAYER_NAME_CODE_POINTS)

    fun effectivePlayerName(raw: String, localizedDefault: String): String {
        val name = normalizedOptionalPlayerName(raw)
        return name.ifBlank { normalizedOptionalPlayerName(localizedDefault) }
    }

    /**
     * Ties on score fall to the higher level, then the later time, then the larger id.
     */
    fun topFive(entries: List<AlneMexPongHighScore>): List<AlneMexPongHighScore> =
        entries
            .sortedWith(
                compareByDescending<AlneMexPongHighScore> { it.score }
                    .thenByDescending { it.level }
                    .thenByDescending { it.achievedAtMillis }
                    .thenByDescending { it.id },
            )
            .take(MAX_ENTRIES)

    private fun takeCodePoints(text: String, maxCodePoints: Int): String {
        if (text.codePointCount(0, text.length) <= maxCodePoints) return text
        // Counting code points keeps surrogate pairs, such as emoji, from being split.
        val endIndex = text.offsetByCodePoints(0, maxCodePoints)
        return text.substring(0, endIndex)
    }
}
