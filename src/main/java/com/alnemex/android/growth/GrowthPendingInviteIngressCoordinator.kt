/*
 * One process-wide counter whose tokens are superseded by each later begin.
 */
package com.alnemex.android.growth

import java.util.concurrent.atomic.AtomicLong

/** Process-wide generation counter for ingress admission. */
object GrowthPendingInviteIngressCoordinator {
    private val generation = AtomicLong(0L)
    fun begin(): Long = generation.incrementAndGet()
    fun current(): Long = generation.get()
    /**
     * After begin returns 3, a later begin makes isCurrent(3) false.
     */
    fun isCurrent(expected: Long): Boolean = generation.get() == expected
}
