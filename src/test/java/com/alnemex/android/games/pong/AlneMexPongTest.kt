package com.alnemex.android.games.pong

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexPongTest {
    @Test
    fun activityStartsAndPaddleHitScores() {
        Robolectric.buildActivity(AlneMexPongActivity::class.java).create().use { controller ->
            assertFalse(controller.get().isFinishing)
        }
        val engine = AlneMexPongEngine()
        val running = engine.startNewRun()
        engine.replaceStateForTesting(
            running.copy(ballX = 1400.0, ballY = 450.0, ballVelocityX = 520.0, ballVelocityY = 0.0),
        )
        engine.moveRightPaddle(450.0)
        val after = engine.update(0.5)
        assertEquals(AlneMexPongEngine.PADDLE_HIT_POINTS, after.score)
        assertEquals(AlneMexPongPhase.Running, after.phase)
    }

    @Test
    fun highScoreStoreKeepsBestFive() {
        AlneMexPongHighScoreStore(RuntimeEnvironment.getApplication()).use { store ->
            (1..6).forEach { store.recordScore("Ann", "Player 1", it * 100L, 1) }
            // Mistake: a blank name and a negative score; the store uses the default and 0.
            store.recordScore("   ", "Player 1", -50L, 0)
            val best = store.recordScore("Bob", "Player 1", 900L, 3)
            assertEquals(listOf(900L, 600L, 500L, 400L, 300L), best.map { it.score })
            assertEquals("Bob", best.first().playerName)
            assertEquals(5, store.loadHighScores().size)
        }
    }
}
