/*
 * Decides how a claimed handoff ends after its send attempt, reading a mutable flag held in a
 * Ref.BooleanRef.
 */
package com.alnemex.android.fast

import kotlin.jvm.internal.Ref

internal class SendPreparedTransportClaimedOperation(
    private val brokerCallStarted: Ref.BooleanRef,
    private val coordinator: FastLocalFinalizationCoordinator,
    private val handoff: FastLocalFinalizationHandoff,
) {
    suspend operator fun invoke() {
        // A started broker call leads to a retry, not a failure.
        if (brokerCallStarted.element) {
            coordinator.scheduleAwaitingStableRetry(handoff)
            return
        }
        coordinator.completeTransportFailure(handoff)
    }
}
