/*
 * Removes the handoff from the coordinator's handoff store and returns the store's Boolean result.
 */
package com.alnemex.android.fast

internal suspend fun applyRemoteDurableRemoval(
    coordinator: FastLocalFinalizationCoordinator,
    handoff: FastLocalFinalizationHandoff,
): Boolean = coordinator.handoffStore.remove(handoff)
