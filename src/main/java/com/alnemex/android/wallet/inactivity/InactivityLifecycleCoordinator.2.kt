package com.alnemex.android.wallet.inactivity

/**
 * Checks that a reorg restored the checkpoint state. Every contract, heartbeat, transition and
 * terminal field must equal the checkpoint's value. Only lastObservedDaaScore and updatedAtMillis
 * take the event's values. Any mismatch throws IllegalArgumentException from require.
 */
fun validateAttestedInactivityReorgRestoration(
    resulting: InactivityStoredState,
    checkpoint: InactivityStoredState,
    event: InactivityLifecycleEvent
) {
    // Only reorg events restore from a checkpoint, so any other event type is rejected before the
    // fields are compared.
    require(event.type == InactivityLifecycleEventType.REORG)
    require(resulting.state.status == checkpoint.state.status)
    require(resulting.state.contractOutpoint == checkpoint.state.contractOutpoint)
    require(resulting.state.contractBlockHash == checkpoint.state.contractBlockHash)
    require(resulting.state.contractBlockDaaScore == checkpoint.state.contractBlockDaaScore)
    require(resulting.state.contractValue == checkpoint.state.contractValue)
    require(resulting.state.contractScriptHash == checkpoint.state.contractScriptHash)
    require(resulting.state.heartbeatCounter == checkpoint.state.heartbeatCounter)
    require(resulting.state.readyDaaScore == checkpoint.state.readyDaaScore)
    require(resulting.state.lastObservedDaaScore == event.observedDaaScore)
    require(resulting.state.lastTransitionTransactionId == checkpoint.state.lastTransitionTransactionId)
    require(resulting.state.lastTransitionBlockHash == checkpoint.state.lastTransitionBlockHash)
    require(resulting.state.lastTransitionOperation == checkpoint.state.lastTransitionOperation)
    require(resulting.state.lastTransitionDaaScore == checkpoint.state.lastTransitionDaaScore)
    require(resulting.state.terminalTransactionId == checkpoint.state.terminalTransactionId)
    require(resulting.state.terminalBlockHash == checkpoint.state.terminalBlockHash)
    require(resulting.state.terminalExecutorBounty == checkpoint.state.terminalExecutorBounty)
    require(resulting.state.updatedAtMillis == event.occurredAtMillis)
}
