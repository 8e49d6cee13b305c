/*
 * Discards a handoff only while it is still awaiting transport, and only if this call removed it
 * from the handoff store.
 */
package com.alnemex.android.fast

internal suspend fun discardPreparedIntent(
    handoff: FastLocalFinalizationHandoff,
    coordinator: FastLocalFinalizationCoordinator,
): Boolean {
    if (handoff.state != FastLocalFinalizationHandoffState.AwaitingTransport) {
        return false
    }
    // A removal that throws counts as false.
    val owner = runCatching { coordinator.handoffStore.remove(handoff) }.getOrDefault(false)
    if (!owner) {
        return false
    }
    // Ids in the freshly prepared set make the result depend on the provenance removal; other ids
    // return true after the store removal alone.
    return if (coordinator.freshlyPreparedOwnerIds.remove(handoff.fastMessageId)) {
        coordinator.removeOwnerProvenanceIfMatches(handoff)
    } else {
        true
    }
}
