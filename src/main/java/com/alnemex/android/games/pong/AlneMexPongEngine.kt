/*
 * Runs a Pong simulation on a 1600 by 900 field: callers start a run, move the paddles and feed
 * frame times to update, then read back AlneMexPongGameState values that the engine replaces on
 * every change. update cuts each frame at the next round end, speed-quarter change or blocker
 * window edge. Between those cuts, simulateBall jumps the ball from one predicted collision to the
 * next, so paddles, walls and the blocker are tested along the whole path rather than only at
 * frame ends. After each cut, synchronizeTemporalState rescales the velocity to the quarter's
 * speed and picks the visible blocker using the per-run blockerSlotAllowed cache. Misses re-serve
 * from the centre, an expired round clock advances the level, and non-finite values or a runaway
 * collision count end the game.
 */
package com.alnemex.android.games.pong

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pong simulation that sweeps the ball from collision to collision.
 *
 * Inside a level the ball speeds up by 20% at every 15-second quarter; each
 * further level multiplies the speed by four more such steps and by 1.25.
 * A blocker slot only becomes active if the ball is far enough from it when it
 * first appears, and stays disabled after a miss while it was active.
 */
class AlneMexPongEngine(
    private val baseBallSpeed: Double = BASE_BALL_SPEED,
    private val roundDurationSeconds: Double = ROUND_DURATION_SECONDS,
) {
    /**
     * Rejects NaN, infinities, zero and negatives up front, because every ball speed and every
     * elapsed-time value below is derived from these two numbers.
     */
    init {
        require(baseBallSpeed.isFinite() && baseBallSpeed > 0.0) {
            "baseBallSpeed must be finite and positive"
        }
        require(roundDurationSeconds.isFinite() && roundDurationSeconds > 0.0) {
            "roundDurationSeconds must be finite and positive"
        }
    }

    /**
     * Kept apart from the phase so that resume() can refuse to unpause in the background, and
     * update() stays frozen while this is false even if the phase reads Running.
     */
    private var foregroundActive = true
    /**
     * The single mutable reference to the game; methods replace it through copy or a new instance
     * rather than editing it, so a state handed out earlier is not the object being changed.
     */
    private var state = AlneMexPongGameState(
        remainingSeconds = roundDurationSeconds,
        effectiveBallSpeed = baseBallSpeed,
    )
    /**
     * Per-run cache keyed by blocker.key. It holds true once a slot passed its distance test, and
     * false once the test failed or a miss happened while that slot was active. Only startNewRun
     * and replaceStateForTesting clear it, so entries survive level changes.
     */
    private val blockerSlotAllowed = mutableMapOf<Long, Boolean>()

    fun snapshot(): AlneMexPongGameState = state

    /**
     * The exponent counts all quarters before this one, across earlier levels. Example: level 2,
     * quarter 1 gives 1.2^(4·1+1) = 2.48832 times 1.25, i.e. 3.1104, so with the default base of
     * 520 the ball moves about 1617.4 units per second. Throws for a level below 1 or a quarter
     * outside 0..3.
     */
    fun speedFactor(level: Int, quarter: Int = 0): Double {
        require(level >= 1) { "level must be positive" }
        require(quarter in 0 until QUARTERS_PER_LEVEL.toInt()) {
            "quarter must be between zero and three"
        }
        val levelOffset = (level - 1).toDouble()
        return INTRA_LEVEL_SPEED_MULTIPLIER.pow(
            QUARTERS_PER_LEVEL * levelOffset + quarter,
        ) * LEVEL_SPEED_MULTIPLIER.pow(levelOffset)
    }

    /**
     * The speed at the start of a level, i.e. quarter 0; level 1 returns baseBallSpeed unchanged.
     */
    fun ballSpeedForLevel(level: Int): Double = ballSpeed(level, 0)

    fun ballSpeed(level: Int, quarter: Int): Double =
        baseBallSpeed * speedFactor(level, quarter)

    /**
     * Starts over at level 1 with a fresh state whose runId is one above the old one, and clears
     * the blocker decisions so slots are judged again. serve must run after the reset so the serve
     * angle uses the new state's miss count. synchronizeTemporalState then chooses the blocker for
     * elapsed time zero.
     */
    fun startNewRun(): AlneMexPongGameState {
        val nextRunId = state.runId + 1L
        blockerSlotAllowed.clear()
        state = AlneMexPongGameState(
            phase = AlneMexPongPhase.Running,
            runId = nextRunId,
            remainingSeconds = roundDurationSeconds,
            effectiveBallSpeed = baseBallSpeed,
        )
        serve(level = 1, quarter = 0)
        synchronizeTemporalState()
        return state
    }

    /**
     * Moving to the background pauses a running game. Returning to the foreground resumes any
     * Paused game, including one paused through pause(). Other phases are left as they are.
     */
    fun setForegroundActive(active: Boolean): AlneMexPongGameState {
        foregroundActive = active
        state = when {
            !active && state.phase == AlneMexPongPhase.Running ->
                state.copy(phase = AlneMexPongPhase.Paused)

            active && state.phase == AlneMexPongPhase.Paused ->
                state.copy(phase = AlneMexPongPhase.Running)

            else -> state
        }
        return state
    }

    fun pause(): AlneMexPongGameState {
        if (state.phase == AlneMexPongPhase.Running) {
            state = state.copy(phase = AlneMexPongPhase.Paused)
        }
        return state
    }

    /**
     * Unlike setForegroundActive, this will not unpause while the host is in the background.
     */
    fun resume(): AlneMexPongGameState {
        if (foregroundActive && state.phase == AlneMexPongPhase.Paused) {
            state = state.copy(phase = AlneMexPongPhase.Running)
        }
        return state
    }

    /**
     * Non-finite input is ignored. Finite values are clamped so the whole paddle stays on the
     * field, e.g. 50 becomes 110 and 900 becomes 790.
     */
    fun moveLeftPaddle(centerY: Double): AlneMexPongGameState {
        if (!centerY.isFinite()) return state
        state = state.copy(leftPaddleY = clampPaddleY(centerY))
        return state
    }

    fun moveRightPaddle(centerY: Double): AlneMexPongGameState {
        if (!centerY.isFinite()) return state
        state = state.copy(rightPaddleY = clampPaddleY(centerY))
        return state
    }

    /**
     * Zero or negative deltas, the background, or a non-Running phase return the state before the
     * finiteness check. A NaN or infinite delta therefore only throws while the game is running in
     * the foreground.
     */
    fun update(deltaSeconds: Double): AlneMexPongGameState {
        if (!foregroundActive || state.phase != AlneMexPongPhase.Running || deltaSeconds <= 0.0) {
            return state
        }
        require(deltaSeconds.isFinite()) { "deltaSeconds must be finite" }

        // Brings the speed quarter and the blocker in line with the current elapsed time before
        // the first span is measured.
        synchronizeTemporalState()
        var remaining = deltaSeconds

        while (remaining > TIME_EPSILON && state.phase == AlneMexPongPhase.Running) {
            // A span never crosses the round end, a quarter change or a blocker window edge, so
            // speed and blocker stay constant inside simulateBall. Example: a delta of 0.05 at
            // elapsed 14.98, with no blocker edge nearer, gives a span of 0.02, so the quarter 1
            // speed applies from 15.0 on.
            val span = minOf(
                remaining,
                state.remainingSeconds,
                secondsUntilNextTemporalBoundary(),
            )
            // Reached only when the round clock is essentially zero, because the boundary helper
            // never returns less than TIME_EPSILON; the level is completed without moving the
            // ball.
            if (span < TIME_EPSILON) {
                synchronizeTemporalState()
                if (state.remainingSeconds <= TIME_EPSILON) completeLevel()
                continue
            }

            val segment = simulateBall(span)
            // Stops before charging any time when simulateBall ended the game on non-finite values
            // or too many collisions.
            if (state.phase == AlneMexPongPhase.GameOver) break

            state = state.copy(
                remainingSeconds = (state.remainingSeconds - segment.consumedSeconds)
                    .coerceAtLeast(0.0),
            )
            remaining -= segment.consumedSeconds

            // After a miss, the rest of this frame's delta is dropped; the new serve starts moving
            // on the next update call.
            if (segment.missed) break
            if (state.remainingSeconds <= TIME_EPSILON) {
                completeLevel()
            } else {
                synchronizeTemporalState()
            }
        }

        // A final sync sets speed and blocker for the time at which the frame ended.
        if (state.phase == AlneMexPongPhase.Running) synchronizeTemporalState()
        return state
    }

    /**
     * At Int.MAX_VALUE the level cannot advance, so the game ends instead. Otherwise the bonus is
     * 1000 times the completed level, e.g. finishing level 3 adds 3000. The round clock, quarter
     * and blocker then reset before a serve at the next level's base speed.
     */
    private fun completeLevel() {
        val completedLevel = state.level
        if (completedLevel == Int.MAX_VALUE) {
            state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
            return
        }

        val nextLevel = completedLevel + 1
        state = state.copy(
            level = nextLevel,
            score = state.score.saturatingAdd(saturatingMultiply(LEVEL_BONUS, completedLevel.toLong())),
            remainingSeconds = roundDurationSeconds,
            speedQuarter = 0,
            blocker = null,
        )
        serve(level = nextLevel, quarter = 0)
        synchronizeTemporalState()
    }

    private fun serve(level: Int, quarter: Int) {
        val speed = ballSpeed(level, quarter)
        // When the level's speed has overflowed to infinity, the game ends with the ball stopped
        // instead of being served.
        if (!speed.isFinite()) {
            state = state.copy(
                phase = AlneMexPongPhase.GameOver,
                ballVelocityX = 0.0,
                ballVelocityY = 0.0,
                blocker = null,
            )
            return
        }

        // The serve angle cycles through a fixed pattern, shifted by level and misses.
        val missDrift = ((level - 1L + state.misses) % 6L).toInt()
        val horizontalSlopePattern = doubleArrayOf(0.28, -0.34, 0.22, -0.39, 0.31, -0.25)
        val horizontalFraction = horizontalSlopePattern[missDrift]
        val verticalSlopePattern = doubleArrayOf(0.28, -0.34, 0.22, -0.39, 0.31, -0.25)
        val slope = verticalSlopePattern[missDrift]
        // Both patterns hold the same entries, so the x part sqrt(1 − f²)·speed and the y part
        // f·speed form a vector of length speed. For level 1 with zero misses, f = 0.28 and a
        // speed of 520 give 0.96·520 = 499.2 horizontally and 145.6 vertically.
        val horizontalSpeed = sqrt(max(0.0, 1.0 - horizontalFraction * horizontalFraction)) * speed

        // An odd sum of level and misses serves toward positive x, an even sum toward negative x;
        // level 1 with zero misses serves right.
        val deterministicSide = if ((level + state.misses) % 2 == 1) 1.0 else -1.0
        state = state.copy(
            speedQuarter = quarter,
            effectiveBallSpeed = speed,
            ballX = FIELD_WIDTH / 2.0,
            ballY = FIELD_HEIGHT / 2.0,
            ballVelocityX = horizontalSpeed * deterministicSide,
            ballVelocityY = speed * slope,
        )
    }

    /**
     * Derives the speed quarter from elapsed round time and clamps it to 0..3, so exactly 60
     * seconds stays in quarter 3. For example, 31 seconds elapsed gives quarter 2.
     */
    private fun synchronizeTemporalState() {
        if (state.phase != AlneMexPongPhase.Running) return

        val elapsed = elapsedSeconds()
        val quarter = floor(elapsed / SPEED_INTERVAL_SECONDS)
            .toInt()
            .coerceIn(0, QUARTERS_PER_LEVEL.toInt() - 1)
        val targetSpeed = ballSpeed(state.level, quarter)
        if (!targetSpeed.isFinite()) {
            state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
            return
        }

        // Rescaling changes only the length of the velocity, so a quarter change mid-flight keeps
        // the ball's angle. A stopped or non-finite velocity is left as is, and only the stored
        // speed changes.
        if (
            quarter != state.speedQuarter ||
            abs(targetSpeed - state.effectiveBallSpeed) > VELOCITY_EPSILON
        ) {
            val currentMagnitude = vectorMagnitude(state.ballVelocityX, state.ballVelocityY)
            val rescaledVelocity = if (
                currentMagnitude.isFinite() && currentMagnitude > VELOCITY_EPSILON
            ) {
                val scale = targetSpeed / currentMagnitude
                state.copy(
                    speedQuarter = quarter,
                    effectiveBallSpeed = targetSpeed,
                    ballVelocityX = state.ballVelocityX * scale,
                    ballVelocityY = state.ballVelocityY * scale,
                )
            } else {
                state.copy(speedQuarter = quarter, effectiveBallSpeed = targetSpeed)
            }
            state = rescaledVelocity
        }

        // Runs on every sync, so the blocker field is recomputed at each span boundary and at the
        // end of update.
        state = state.copy(blocker = activeFairBlocker(elapsed))
    }

    /**
     * Returns the time to the nearest event that changes speed or blocker. Example: elapsed 20 in
     * quarter 1 gives a speed boundary of 2·15 − 20 = 10 seconds; quarter 3 has none. The
     * TIME_EPSILON floor lets update always make progress.
     */
    private fun secondsUntilNextTemporalBoundary(): Double {
        val elapsed = elapsedSeconds()
        val roundBoundary = state.remainingSeconds
        val speedBoundary = if (state.speedQuarter < QUARTERS_PER_LEVEL.toInt() - 1) {
            (state.speedQuarter + 1) * SPEED_INTERVAL_SECONDS - elapsed
        } else {
            Double.POSITIVE_INFINITY
        }
        var obstacleBoundary = Double.POSITIVE_INFINITY
        // Two blocker slots per level; each slot's window ends four seconds after it starts.
        repeat(2) { slot ->
            val blocker = AlneMexPongBlockerPolicy.blocker(state.level, slot)
            val end = blocker.startSeconds + 4.0
            val boundary = when {
                // A boundary already within TIME_EPSILON counts as passed, so an edge that has
                // just been reached is not returned again.
                elapsed < blocker.startSeconds - TIME_EPSILON -> blocker.startSeconds - elapsed
                elapsed < end - TIME_EPSILON -> end - elapsed
                else -> Double.POSITIVE_INFINITY
            }
            obstacleBoundary = minOf(obstacleBoundary, boundary)
        }
        return minOf(roundBoundary, speedBoundary, obstacleBoundary).coerceAtLeast(TIME_EPSILON)
    }

    /**
     * Only the first visible slot in slot order is considered. If its cached decision is false,
     * null is returned even when the other slot is also visible.
     */
    private fun activeFairBlocker(elapsed: Double): AlneMexPongBlocker? {
        repeat(2) { slot ->
            val blocker = AlneMexPongBlockerPolicy.blocker(state.level, slot)
            if (AlneMexPongBlockerPolicy.isVisible(blocker, elapsed)) {
                // Decided once per slot: the ball must be far enough away when the blocker appears.
                val allowed = blockerSlotAllowed.getOrPut(blocker.key) {
                    AlneMexPongBlockerPolicy.distanceFromCenterSegment(
                        blocker,
                        state.ballX,
                        state.ballY,
                    ) >= 77.0
                }
                return if (allowed) blocker else null
            }
        }
        return null
    }

    /**
     * Clamped so elapsed time never goes below zero or above the round length, whatever
     * remainingSeconds holds.
     */
    private fun elapsedSeconds(): Double =
        (roundDurationSeconds - state.remainingSeconds).coerceIn(0.0, roundDurationSeconds)

    /**
     * Moves the ball for up to deltaSeconds by finding the earliest collision, advancing exactly
     * to it and applying its response. When no collision lies within the remaining time, the ball
     * moves in a straight line to the end. The returned time is below deltaSeconds only on a miss
     * or when the game ended.
     */
    private fun simulateBall(deltaSeconds: Double): SimulationResult {
        if (!hasFinitePhysics(state)) {
            state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
            return SimulationResult(consumedSeconds = 0.0, missed = false)
        }

        var remaining = deltaSeconds
        var collisionCount = 0

        while (remaining > TIME_EPSILON && state.phase == AlneMexPongPhase.Running) {
            collisionCount += 1
            // More than 4096 collisions within one span ends the game, which puts a bound on this
            // loop.
            if (collisionCount > MAX_COLLISIONS_PER_UPDATE) {
                state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
                break
            }

            val event = earliestCollision(remaining)
            if (event == null) {
                state = state.copy(
                    ballX = state.ballX + state.ballVelocityX * remaining,
                    ballY = state.ballY + state.ballVelocityY * remaining,
                )
                if (!hasFinitePhysics(state)) {
                    state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
                }
                remaining = 0.0
                continue
            }

            // The clamp absorbs tiny negative or overshooting times allowed by the epsilon
            // tolerances in candidateTime and blockerCollision.
            val step = event.time.coerceIn(0.0, remaining)
            state = state.copy(
                ballX = state.ballX + state.ballVelocityX * step,
                ballY = state.ballY + state.ballVelocityY * step,
            )
            remaining -= step

            when (event.kind) {
                // The ball is snapped onto the wall line so rounding cannot leave it outside the
                // field, and abs forces a positive y velocity, away from the top wall.
                CollisionKind.TopWall -> state = state.copy(
                    ballY = BALL_RADIUS,
                    ballVelocityY = abs(state.ballVelocityY),
                    score = state.score.saturatingAdd(WALL_BOUNCE_POINTS),
                    collisionSerial = state.collisionSerial + 1L,
                )

                CollisionKind.BottomWall -> state = state.copy(
                    ballY = FIELD_HEIGHT - BALL_RADIUS,
                    ballVelocityY = -abs(state.ballVelocityY),
                    score = state.score.saturatingAdd(WALL_BOUNCE_POINTS),
                    collisionSerial = state.collisionSerial + 1L,
                )

                CollisionKind.LeftPaddle -> reflectFromPaddle(isLeft = true)
                CollisionKind.RightPaddle -> reflectFromPaddle(isLeft = false)
                CollisionKind.Blocker -> reflectFromBlocker(event.normalX, event.normalY)
                // Returns at once with the time spent up to the miss; registerMiss has already
                // re-served the ball or ended the game.
                CollisionKind.Miss -> {
                    registerMiss()
                    return SimulationResult(
                        consumedSeconds = deltaSeconds - remaining,
                        missed = true,
                    )
                }
            }
            if (!hasFinitePhysics(state)) {
                state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
            }
        }

        return SimulationResult(
            consumedSeconds = deltaSeconds - remaining,
            missed = false,
        )
    }

    /**
     * The blocker active at the miss has its slot disabled for the rest of the run. Score drops by
     * 150 but not below zero, and misses are capped at 10; the tenth miss ends the game with the
     * ball stopped. Otherwise the ball is served again at the current level and quarter, and the
     * higher miss count shifts the serve angle and side.
     */
    private fun registerMiss() {
        state.blocker?.let { blockerSlotAllowed[it.key] = false }
        val misses = (state.misses + 1).coerceAtMost(MAX_MISSES)
        state = state.copy(
            misses = misses,
            score = (state.score - MISS_PENALTY_POINTS).coerceAtLeast(0L),
            blocker = null,
            collisionSerial = state.collisionSerial + 1L,
        )
        if (misses >= MAX_MISSES) {
            state = state.copy(
                phase = AlneMexPongPhase.GameOver,
                ballVelocityX = 0.0,
                ballVelocityY = 0.0,
            )
        } else {
            serve(state.level, state.speedQuarter)
        }
    }

    private fun reflectFromPaddle(isLeft: Boolean) {
        val paddleY = if (isLeft) state.leftPaddleY else state.rightPaddleY
        // Impact runs from −1 to +1 across the paddle's reach of half height plus ball radius
        // (126), the same reach that isInsidePaddle accepts. Hitting 63 below the paddle centre
        // gives 0.5.
        val impact = ((state.ballY - paddleY) / (PADDLE_HEIGHT / 2.0 + BALL_RADIUS)).coerceIn(-1.0, 1.0)
        val speed = state.effectiveBallSpeed
        if (!speed.isFinite()) {
            state = state.copy(phase = AlneMexPongPhase.GameOver, blocker = null)
            return
        }

        val (velocityX, velocityY) =
            stablePaddleReflection(speed, state.ballVelocityY, impact, isLeft)

        // Near a wall, a reflected vertical velocity that points into that wall is flipped, so the
        // ball does not start moving into the wall band.
        val clampedVelocityY = when {
            state.ballY <= BALL_RADIUS + POSITION_EPSILON && velocityY < 0.0 -> abs(velocityY)
            state.ballY >= FIELD_HEIGHT - BALL_RADIUS - POSITION_EPSILON && velocityY > 0.0 ->
                -abs(velocityY)
            else -> velocityY
        }

        // The ball is placed just in front of the paddle face, on the field side, so the next
        // collision search does not find this paddle again at time zero.
        state = state.copy(
            ballX = if (isLeft) LEFT_PADDLE_FACE + POSITION_EPSILON
            else RIGHT_PADDLE_FACE - POSITION_EPSILON,
            ballVelocityX = velocityX,
            ballVelocityY = clampedVelocityY,
            score = state.score.saturatingAdd(PADDLE_HIT_POINTS),
            collisionSerial = state.collisionSerial + 1L,
        )
    }

    /**
     * Mirrors the velocity as v − 2(v·n)n about the unit normal from blockerCollision, then
     * rescales it to effectiveBallSpeed to cancel rounding drift. The ball is also pushed 1e-4
     * along the normal; together with blockerCollision ignoring entries at time ≤ TIME_EPSILON,
     * this stops the same face from triggering again.
     */
    private fun reflectFromBlocker(normalX: Double, normalY: Double) {
        val dot = state.ballVelocityX * normalX + state.ballVelocityY * normalY
        var velocityX = state.ballVelocityX - 2.0 * dot * normalX
        var velocityY = state.ballVelocityY - 2.0 * dot * normalY
        val magnitude = vectorMagnitude(velocityX, velocityY)
        if (magnitude > VELOCITY_EPSILON) {
            val renormalization = state.effectiveBallSpeed / magnitude
            velocityX *= renormalization
            velocityY *= renormalization
        }
        state = state.copy(
            ballX = state.ballX + normalX * BLOCKER_SEPARATION_EPSILON,
            ballY = state.ballY + normalY * BLOCKER_SEPARATION_EPSILON,
            ballVelocityX = velocityX,
            ballVelocityY = velocityY,
            score = state.score.saturatingAdd(BLOCKER_BOUNCE_POINTS),
            collisionSerial = state.collisionSerial + 1L,
        )
    }

    /**
     * Collects at most one wall, one paddle, one miss and one blocker candidate within maxTime,
     * and returns the earliest. On equal times minByOrNull keeps the event added first, so a wall
     * beats a paddle and a paddle beats a simultaneous miss.
     */
    private fun earliestCollision(maxTime: Double): CollisionEvent? {
        val events = ArrayList<CollisionEvent>(5)
        val x = state.ballX
        val y = state.ballY
        val dx = state.ballVelocityX
        val dy = state.ballVelocityY

        if (dy < -VELOCITY_EPSILON) {
            val time = candidateTime((BALL_RADIUS - y) / dy, maxTime)
            if (time != null) events += CollisionEvent(time, CollisionKind.TopWall)
        } else if (dy > VELOCITY_EPSILON) {
            val time = candidateTime((FIELD_HEIGHT - BALL_RADIUS - y) / dy, maxTime)
            if (time != null) events += CollisionEvent(time, CollisionKind.BottomWall)
        }

        if (dx < -VELOCITY_EPSILON) {
            val leftFrontX = LEFT_PADDLE_FACE
            // Only a ball not yet past the face can hit the paddle; once it is behind the face,
            // only the miss line at x = −16 remains.
            if (x >= leftFrontX - POSITION_EPSILON) {
                val contactTime = candidateTime((leftFrontX - x) / dx, maxTime)
                // Checks the paddle's current position at contact time, which is valid because
                // paddles do not move during simulateBall.
                if (contactTime != null && isInsidePaddle(y + dy * contactTime, state.leftPaddleY)) {
                    events += CollisionEvent(contactTime, CollisionKind.LeftPaddle)
                }
            }
            val missTime = candidateTime((-BALL_RADIUS - x) / dx, maxTime)
            if (missTime != null) events += CollisionEvent(missTime, CollisionKind.Miss)
        } else if (dx > VELOCITY_EPSILON) {
            val rightFrontX = RIGHT_PADDLE_FACE
            if (x <= rightFrontX + POSITION_EPSILON) {
                val contactTime = candidateTime((rightFrontX - x) / dx, maxTime)
                if (contactTime != null && isInsidePaddle(y + dy * contactTime, state.rightPaddleY)) {
                    events += CollisionEvent(contactTime, CollisionKind.RightPaddle)
                }
            }
            val missTime = candidateTime((FIELD_WIDTH + BALL_RADIUS - x) / dx, maxTime)
            if (missTime != null) events += CollisionEvent(missTime, CollisionKind.Miss)
        }

        state.blocker?.let { blocker ->
            blockerCollision(blocker, maxTime)?.let(events::add)
        }

        return events.minByOrNull(CollisionEvent::time)
    }

    /**
     * Transforms the ball into the blocker's rotated frame, where the blocker is a box with half
     * sizes 141 by 29, and intersects the ray's time intervals for both axes. The later entry is
     * the hit time. A ray starting inside or touching the box (entry ≤ TIME_EPSILON) yields no
     * hit, which lets a ball that has just bounced leave.
     */
    private fun blockerCollision(
        blocker: AlneMexPongBlocker,
        maxTime: Double,
    ): CollisionEvent? {
        val cosine = cos(blocker.angleRadians)
        val sine = sin(blocker.angleRadians)
        val relativeX = state.ballX - blocker.centerX
        val relativeY = state.ballY - blocker.centerY
        val localX = relativeX * cosine + relativeY * sine
        val localY = -relativeX * sine + relativeY * cosine
        val velocityLocalX = state.ballVelocityX * cosine + state.ballVelocityY * sine
        val velocityLocalY = -state.ballVelocityX * sine + state.ballVelocityY * cosine

        // Slab half-extents along the blocker's own axes.
        val horizontal = raySlab(
            position = localX,
            velocity = velocityLocalX,
            halfExtent = 141.0,
        ) ?: return null
        val vertical = raySlab(
            position = localY,
            velocity = velocityLocalY,
            halfExtent = 29.0,
        ) ?: return null

        val entry = maxOf(horizontal.first, vertical.first)
        val exit = minOf(horizontal.second, vertical.second)
        if (entry > exit + TIME_EPSILON || exit < TIME_EPSILON) return null
        if (entry <= TIME_EPSILON || entry > maxTime + TIME_EPSILON) return null

        val normalLocalX: Double
        val normalLocalY: Double
        // The axis whose slab is entered last is the face that was struck. Its normal points
        // against the local velocity and is then rotated back to field coordinates.
        if (horizontal.first > vertical.first) {
            normalLocalX = if (velocityLocalX > 0.0) -1.0 else 1.0
            normalLocalY = 0.0
        } else {
            normalLocalX = 0.0
            normalLocalY = if (velocityLocalY > 0.0) -1.0 else 1.0
        }

        val normalX = normalLocalX * cosine - normalLocalY * sine
        val normalY = normalLocalX * sine + normalLocalY * cosine
        return CollisionEvent(
            time = entry.coerceAtLeast(0.0),
            kind = CollisionKind.Blocker,
            normalX = normalX,
            normalY = normalY,
        )
    }

    /**
     * Returns the time interval during which position stays within ±halfExtent; with near-zero
     * velocity that is all time when inside and null when outside. Example: position −200,
     * velocity 100 and halfExtent 141 give 0.59 to 3.41.
     */
    private fun raySlab(
        position: Double,
        velocity: Double,
        halfExtent: Double,
    ): Pair<Double, Double>? {
        if (abs(velocity) <= VELOCITY_EPSILON) {
            return if (abs(position) <= halfExtent) {
                Double.NEGATIVE_INFINITY to Double.POSITIVE_INFINITY
            } else {
                null
            }
        }
        val first = (-halfExtent - position) / velocity
        val second = (halfExtent - position) / velocity
        return minOf(first, second) to maxOf(first, second)
    }

    /**
     * Times that are slightly negative, within TIME_EPSILON, count as now; infinite or NaN times,
     * for example from dividing by zero, are dropped.
     */
    private fun candidateTime(rawTime: Double, maxTime: Double): Double? {
        if (!rawTime.isFinite()) return null
        if (rawTime < -TIME_EPSILON || rawTime > maxTime + TIME_EPSILON) return null
        return rawTime.coerceAtLeast(0.0)
    }

    private fun isInsidePaddle(ballY: Double, paddleY: Double): Boolean =
        abs(ballY - paddleY) <= PADDLE_HEIGHT / 2.0 + BALL_RADIUS

    private fun clampPaddleY(value: Double): Double =
        value.coerceIn(PADDLE_HEIGHT / 2.0, FIELD_HEIGHT - PADDLE_HEIGHT / 2.0)

    internal fun replaceStateForTesting(replacement: AlneMexPongGameState) {
        blockerSlotAllowed.clear()
        state = replacement
    }

    internal fun serveLevelForTesting(level: Int, quarter: Int = 0): AlneMexPongGameState {
        state = state.copy(phase = AlneMexPongPhase.Running, level = level, speedQuarter = quarter)
        serve(level, quarter)
        return state
    }

    internal fun paddleReflectionForTesting(
        speed: Double,
        incomingVelocityY: Double,
        impact: Double,
        isLeft: Boolean,
    ): Pair<Double, Double> =
        stablePaddleReflection(speed, incomingVelocityY, impact, isLeft)

    /**
     * The horizontal ratio fills the rest of the unit length, so the result has magnitude speed,
     * and the x sign sends the ball away from the paddle that hit it. Example: an incoming ratio
     * of 0.28 with impact 0.5 gives 0.49 vertically and about 0.872 horizontally. At the ±0.82
     * limit the horizontal ratio is still about 0.572.
     */
    private fun stablePaddleReflection(
        speed: Double,
        incomingVelocityY: Double,
        impact: Double,
        isLeft: Boolean,
    ): Pair<Double, Double> {
        val incomingVyRatio = (incomingVelocityY / speed).coerceIn(-1.0, 1.0)
        // Shift the incoming vertical ratio by the impact position on the paddle;
        // the clamp keeps the bounce from turning vertical.
        val verticalRatio = (incomingVyRatio + impact * 0.42).coerceIn(-0.82, 0.82)
        val horizontalRatio = sqrt(max(0.0, 1.0 - verticalRatio * verticalRatio))
        val deterministicDx = if (isLeft) speed * horizontalRatio else -speed * horizontalRatio
        return deterministicDx to speed * verticalRatio
    }

    /**
     * Covers every value the collision math uses; callers turn a false result into GameOver so
     * that NaN or infinity does not spread.
     */
    private fun hasFinitePhysics(candidate: AlneMexPongGameState): Boolean =
        candidate.ballX.isFinite() &&
            candidate.ballY.isFinite() &&
            candidate.ballVelocityX.isFinite() &&
            candidate.ballVelocityY.isFinite() &&
            candidate.effectiveBallSpeed.isFinite() &&
            candidate.leftPaddleY.isFinite() &&
            candidate.rightPaddleY.isFinite() &&
            (candidate.blocker?.let {
                it.centerX.isFinite() && it.centerY.isFinite() && it.angleRadians.isFinite()
            } ?: true)

    private fun vectorMagnitude(x: Double, y: Double): Double =
        hypot(x, y)

    /** Saturation prevents long-running arcade scores from wrapping. */
    private fun Long.saturatingAdd(delta: Long): Long =
        if (delta <= 0L || this <= Long.MAX_VALUE - delta) this + delta else Long.MAX_VALUE

    /** Level bonuses can otherwise overflow at very large levels. */
    private fun saturatingMultiply(value: Long, factor: Long): Long =
        when {
            value == 0L || factor == 0L -> 0L
            // Overflow is detected by division before multiplying, so a product that would wrap is
            // never computed.
            value > Long.MAX_VALUE / factor -> Long.MAX_VALUE
            else -> value * factor
        }

    /**
     * consumedSeconds lets update charge the round clock only for time that was actually
     * simulated.
     */
    private data class SimulationResult(
        val consumedSeconds: Double,
        val missed: Boolean,
    )

    /**
     * normalX and normalY are set only for Blocker events, where they hold the unit normal of the
     * struck face in field coordinates.
     */
    private data class CollisionEvent(
        val time: Double,
        val kind: CollisionKind,
        val normalX: Double = 0.0,
        val normalY: Double = 0.0,
    )

    private enum class CollisionKind {
        TopWall,
        BottomWall,
        LeftPaddle,
        RightPaddle,
        Blocker,
        Miss,
    }

    companion object {
        const val FIELD_WIDTH = 1600.0
        const val FIELD_HEIGHT = 900.0
        const val BALL_RADIUS = 16.0
        const val PADDLE_WIDTH = 24.0
        const val PADDLE_HEIGHT = 220.0

        const val LEFT_PADDLE_FACE = 92.0
        const val RIGHT_PADDLE_FACE = 1508.0
        /**
         * The paddle centres are derived from the faces: 92 − 16 − 12 = 64 and 1508 + 16 + 12 =
         * 1536. The face values are therefore where the ball's centre sits when it touches a
         * paddle.
         */
        const val LEFT_PADDLE_CENTER_X = LEFT_PADDLE_FACE - BALL_RADIUS - PADDLE_WIDTH / 2.0
        const val RIGHT_PADDLE_CENTER_X = RIGHT_PADDLE_FACE + BALL_RADIUS + PADDLE_WIDTH / 2.0

        const val PADDLE_HIT_POINTS = 100L
        const val WALL_BOUNCE_POINTS = 25L
        const val BLOCKER_BOUNCE_POINTS = 50L
        const val MISS_PENALTY_POINTS = 150L
        const val LEVEL_BONUS = 1_000L
        const val MAX_MISSES = 10

        const val ROUND_DURATION_SECONDS = 60.0
        const val SPEED_INTERVAL_SECONDS = 15.0

        const val BASE_BALL_SPEED = 520.0
        /**
         * Kept as a Double for use in the pow exponent, and converted to Int wherever it bounds
         * quarter ranges.
         */
        private const val QUARTERS_PER_LEVEL = 4.0
        const val INTRA_LEVEL_SPEED_MULTIPLIER = 1.2
        const val LEVEL_SPEED_MULTIPLIER = 1.25
        private const val MAX_COLLISIONS_PER_UPDATE = 4_096
        /**
         * TIME_EPSILON and VELOCITY_EPSILON decide when a time or velocity counts as zero,
         * POSITION_EPSILON offsets paddle faces and wall bands, and BLOCKER_SEPARATION_EPSILON is
         * the push-out after a blocker bounce.
         */
        private const val TIME_EPSILON = 1e-9
        private const val VELOCITY_EPSILON = 1e-9
        private const val POSITION_EPSILON = 1e-6
        private const val BLOCKER_SEPARATION_EPSILON = 1e-4
    }
}
