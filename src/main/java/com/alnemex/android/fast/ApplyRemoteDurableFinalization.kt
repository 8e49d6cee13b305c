/*
 * Hands a handoff's remote-durable finalization to the coordinator's local store and returns that
 * store's result.
 */
package com.alnemex.android.fast

internal suspend fun applyRemoteDurableFinalization(
    coordinator: FastLocalFinalizationCoordinator,
    handoff: FastLocalFinalizationHandoff,
): FastLocalFinalization = coordinator.localStore.finalizeRemoteDurable(handoff)
