/*
 * Binds an authority and a handoff to the coordinator's selected-handoff drain, so it can be
 * passed as a no-argument suspend function.
 */
package com.alnemex.android.fast

private class FastLocalFinalizationCoordinatorDrainSelectedPass1(
    private val coordinator: FastLocalFinalizationCoordinator,
    private val authority: FastLocalFinalizationAuthority,
    private val handoff: FastLocalFinalizationHandoff,
) : suspend () -> FastLocalFinalizationDrainResult {
    /**
     * Each call drains again with the same pair.
     */
    override suspend fun invoke(): FastLocalFinalizationDrainResult =
        coordinator.drainSelectedHandoff(authority, handoff)
}
