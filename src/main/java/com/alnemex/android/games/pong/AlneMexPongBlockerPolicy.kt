/*
 * Derives each blocker's timing and placement deterministically from its level and slot, so the
 * same level always gets the same layout. Each property reads its own hash channel of (level,
 * slot), which keeps the properties independent of one another. isVisible and
 * distanceFromCenterSegment are pure checks on a blocker, against elapsed time and against a
 * point.
 */
package com.alnemex.android.games.pong

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object AlneMexPongBlockerPolicy {
    const val VISIBLE_SECONDS = 4.0
    const val SLOT_COUNT = 2
    const val LENGTH = 250.0
    const val THICKNESS = 26.0
    const val FAIR_CLEARANCE = 77.0

    fun blocker(level: Int, slot: Int): AlneMexPongBlocker {
        // Invalid input throws IllegalArgumentException.
        require(level >= 1)
        require(slot in 0 until SLOT_COUNT)

        // Placement is derived deterministically from level, slot and channel via an integer hash.
        val minimumOffset = if (slot == 0) 18.0 else 40.0
        val offsetRange = if (slot == 0) 4.0 else 5.0
        // Slot 0 appears between 18 and 22 s, and slot 1 between 40 and 45 s.
        val offset = minimumOffset + unitValue(level, slot, channel = 0) * offsetRange
        // The low two bits hold the slot, so level 3 slot 1 gives 13. The shift is done on a Long
        // so that large levels do not overflow.
        val key = (level.toLong() shl 2) or slot.toLong()
        // centerX falls between 608 and 992, and centerY between 225 and 675. remainderUnsigned
        // treats the hash as unsigned, so the angle index is always 0 to 3.
        return AlneMexPongBlocker(
            level = level,
            slot = slot,
            key = key,
            startSeconds = offset,
            centerX = 1_600.0 * (0.38 + unitValue(level, slot, channel = 1) * 0.24),
            centerY = 900.0 * (0.25 + unitValue(level, slot, channel = 2) * 0.50),
            angleRadians = Math.toRadians(
                doubleArrayOf(-55.0, -35.0, 35.0, 55.0)
                    [Integer.remainderUnsigned(rawValue(level, slot, channel = 3), 4)]
            ),
        )
    }

    /**
     * The window is half-open: a start of 18.5 is visible from 18.5 up to, but not including,
     * 22.5.
     */
    fun isVisible(blocker: AlneMexPongBlocker, elapsedSeconds: Double): Boolean =
        elapsedSeconds >= blocker.startSeconds &&
            elapsedSeconds < blocker.startSeconds + VISIBLE_SECONDS

    fun distanceFromCenterSegment(
        blocker: AlneMexPongBlocker,
        pointX: Double,
        pointY: Double,
    ): Double {
        val vx = cos(blocker.angleRadians)
        val vy = sin(blocker.angleRadians)
        val startX = blocker.centerX - vx * LENGTH / 2.0
        val startY = blocker.centerY - vy * LENGTH / 2.0
        // The projection is clamped to 0..1, so points beyond either end measure to that endpoint.
        // For example, with angle 0, center (800, 450) and point (1000, 450), the start x is 675,
        // the projection 1.3 is clamped to 1, the closest x is 925 and the distance is 75.
        val projection = (((pointX - startX) * vx + (pointY - startY) * vy) / LENGTH)
            .coerceIn(0.0, 1.0)
        val closestX = startX + vx * LENGTH * projection
        val closestY = startY + vy * LENGTH * projection
        val dx = pointX - closestX
        val dy = pointY - closestY
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Maps the unsigned hash into 0.0..1.0, with both ends included.
     */
    private fun unitValue(level: Int, slot: Int, channel: Int): Double =
        rawValue(level, slot, channel).toUInt().toDouble() / UInt.MAX_VALUE.toDouble()

    private fun rawValue(level: Int, slot: Int, channel: Int): Int {
        // Int multiplication wraps on overflow, and the rounds of xor-shift and multiply spread
        // every input bit across the result.
        var value = level * -1_640_531_527
        value += (slot + 1) * -2_048_144_789
        value += (channel + 1) * -1_028_477_387
        value = value xor (value ushr 16)
        value *= 2_146_121_005
        value = value xor (value ushr 15)
        value *= -2_073_254_261
        return value xor (value ushr 16)
    }
}
