/*
 * Tests Pong in three parts. The first test runs the real activity by stepping the main looper's
 * clock, reads the on-screen HUD, and waits for the high score that is written off the main
 * thread. The second puts the engine into a chosen state to check that a paddle hit scores. The
 * third checks that the high score store keeps only the best five scores and corrects bad input.
 */
package com.alnemex.android.games.pong

import android.os.Looper
import com.alnemex.android.clickText
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.shownTexts
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexPongTest {
    @Test
    fun aGameCountsDownLosesAChanceForEachMissedBallAndStoresItsHighScore() {
        pacedFrames()
        val activity = Robolectric.buildActivity(AlneMexPongActivity::class.java).setup().get()
        // Reads the text shown just after a label; this relies on each HUD value directly
        // following its label in shownTexts.
        fun hud(label: String) = shownTexts(activity).let { it[it.indexOf(alnemexText(label)) + 1] }
        // Frames come as the looper's clock runs; the high score is written off the main thread.
        fun play(seconds: Double) = repeat((seconds * 1000 / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        clickText(activity, alnemexText("Spiel starten"))
        play(0.1)
        // Just after starting, the clock shows 01:00 and there are 10 chances.
        assertEquals("01:00" to "10", hud("Zeit") to hud("Chancen"))

        // Nobody moves a paddle: the clock runs and every ball is missed until no chance is left.
        play(5.0)
        // Comparing "mm:ss" strings works because both sides are zero-padded, for example "00:55"
        // < "01:00".
        assertTrue(shownTexts(activity).toString(), hud("Zeit") < "01:00" && hud("Chancen").toInt() < 10)
        // Polls for up to 60 rounds of one simulated second plus 10 ms of real time, stopping once
        // the store holds a score.
        for (second in 0 until 60) {
            if (AlneMexPongHighScoreStore(activity).use { it.loadHighScores() }.isNotEmpty()) break
            play(1.0)
            Thread.sleep(10)
        }
        play(0.1)
        assertEquals("0", hud("Chancen"))
        // Exactly one entry shows the finished game was recorded once.
        assertEquals(1, AlneMexPongHighScoreStore(activity).use { it.loadHighScores() }.size)
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).any { it.startsWith("1. ") })
    }

    @Test
    fun aPaddleHitScores() {
        val engine = AlneMexPongEngine()
        val running = engine.startNewRun()
        // The ball starts at x 1400, moving right at 520 with no vertical speed, so in the
        // half-second update it travels 260 toward the right paddle.
        engine.replaceStateForTesting(
            running.copy(ballX = 1400.0, ballY = 450.0, ballVelocityX = 520.0, ballVelocityY = 0.0),
        )
        // The right paddle is moved to 450, the ball's height, so the ball meets it.
        engine.moveRightPaddle(450.0)
        val after = engine.update(0.5)
        // A hit adds exactly PADDLE_HIT_POINTS, and the game keeps running.
        assertEquals(AlneMexPongEngine.PADDLE_HIT_POINTS, after.score)
        assertEquals(AlneMexPongPhase.Running, after.phase)
    }

    @Test
    fun highScoreStoreKeepsBestFive() {
        // The store is closed by use when the block ends.
        AlneMexPongHighScoreStore(RuntimeEnvironment.getApplication()).use { store ->
            (1..6).forEach { store.recordScore("Ann", "Player 1", it * 100L, 1) }
            // Mistake: a blank name and a negative score; the store uses the default and 0.
            store.recordScore("   ", "Player 1", -50L, 0)
            // recordScore returns the current best list. Ann's 100 to 600 and the 0 from the bad
            // entry leave 900, 600, 500, 400 and 300 as the top five.
            val best = store.recordScore("Bob", "Player 1", 900L, 3)
            assertEquals(listOf(900L, 600L, 500L, 400L, 300L), best.map { it.score })
            assertEquals("Bob", best.first().playerName)
            assertEquals(5, store.loadHighScores().size)
        }
    }
}
