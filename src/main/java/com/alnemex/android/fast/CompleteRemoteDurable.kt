/*
 * Moves an awaiting handoff to the RemoteDurable state, then finalizes it locally and wraps the
 * transport result with that finalization. If the state change fails, the result carries
 * FastLocalFinalization.Deferred and no local finalization runs.
 */
package com.alnemex.android.fast

internal suspend fun completeRemoteDurable(
    transportResult: FastPushSendResult,
    coordinator: FastLocalFinalizationCoordinator,
    awaiting: FastLocalFinalizationHandoff,
): FastSendResult.RemoteDurable {
    // Any exception from the transition becomes null here, so it never escapes this function.
    val remote = runCatching {
        coordinator.handoffStore.transition(
            awaiting,
            FastLocalFinalizationHandoffState.RemoteDurable,
        )
    }.getOrNull()
    if (remote == null) {
        return FastSendResult.RemoteDurable.fromTransport(
            transportResult,
            FastLocalFinalization.Deferred,
        )
    }
    // Recording needs at least one target and an instance id; its failures are ignored so
    // finalization still runs.
    if (transportResult.targetCount > 0 && remote.capabilityAdvertisementInstanceId != null) {
        runCatching {
            coordinator.recordRemoteDurableCapabilityAdvertisement(
                remote,
                transportResult.targetCount,
                coordinator.nowMillis(),
            )
        }
    }
    // Finalization uses the transitioned handoff, not the awaiting one.
    val finalization = coordinator.applyRemoteDurable(remote)
    return FastSendResult.RemoteDurable.fromTransport(transportResult, finalization)
}
