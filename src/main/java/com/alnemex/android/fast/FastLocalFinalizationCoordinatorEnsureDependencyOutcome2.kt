/*
 * Wraps the recording of a dependency outcome for one handoff as a no-argument suspend function.
 */
package com.alnemex.android.fast

import kotlin.ranges.coerceAtLeast

private class FastLocalFinalizationCoordinatorEnsureDependencyOutcome2(
    private val coordinator: FastLocalFinalizationCoordinator,
    private val handoff: FastLocalFinalizationHandoff,
    private val outcome: FastLocalFinalizationDependencyOutcome,
) : suspend () -> Boolean {
    /**
     * The timestamp is clamped to at least 1, so a nowMillis of 0 or -5 is stored as 1; the
     * store's Boolean is returned unchanged.
     */
    override suspend fun invoke(): Boolean = coordinator.handoffStore.recordDependencyOutcome(
        handoff.authority,
        handoff.fastMessageId,
        outcome,
        (coordinator.nowMillis().toLong()).coerceAtLeast(1L),
    )
}
