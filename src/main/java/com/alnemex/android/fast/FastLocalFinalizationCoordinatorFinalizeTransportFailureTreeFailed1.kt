/*
 * Wraps the move of a dependent handoff into the TransportFailed state as a no-argument suspend
 * function.
 */
package com.alnemex.android.fast

private class FastLocalFinalizationCoordinatorFinalizeTransportFailureTreeFailed1(
    private val coordinator: FastLocalFinalizationCoordinator,
    private val dependent: FastLocalFinalizationHandoff,
) : suspend () -> FastLocalFinalizationHandoff? {
    /**
     * The dependent is passed as the expected current record, and the store's nullable result is
     * returned unchanged.
     */
    override suspend fun invoke(): FastLocalFinalizationHandoff? = coordinator.handoffStore.transition(
        expected = dependent,
        nextState = FastLocalFinalizationHandoffState.TransportFailed,
    )
}
