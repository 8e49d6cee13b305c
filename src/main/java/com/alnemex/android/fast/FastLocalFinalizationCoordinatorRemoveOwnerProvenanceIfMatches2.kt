/*
 * Wraps removal of one message owner provenance from the coordinator's handoff store as a suspend
 * function returning the store's Boolean.
 */
package com.alnemex.android.fast

private class FastLocalFinalizationCoordinatorRemoveOwnerProvenanceIfMatches2(
    private val coordinator: FastLocalFinalizationCoordinator,
    private val provenance: FastLocalMessageOwnerProvenance,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean =
        coordinator.handoffStore.removeMessageOwnerProvenance(provenance)
}
