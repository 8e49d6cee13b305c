/*
 * Per-instance token counter: a token from begin stays current until the next begin or invalidate.
 */
package com.alnemex.android.growth

import java.util.concurrent.atomic.AtomicLong

/** Monotonic generation counter admitting pending-invite loads. */
class GrowthPendingInviteLoadCoordinator {
    private val generation = AtomicLong(0L)

    fun begin(): Long = generation.incrementAndGet()

    /**
     * Advances the counter without returning a token, so every outstanding token stops being
     * current.
     */
    fun invalidate() {
        generation.incrementAndGet()
    }

    fun isCurrent(expected: Long): Boolean = generation.get() == expected
}
