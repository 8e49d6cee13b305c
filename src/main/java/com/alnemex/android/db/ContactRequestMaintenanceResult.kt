package com.alnemex.android.db

/** Summary from one maintenance pass. */
data class ContactRequestMaintenanceResult(
    val expiredPending: Int,
    val clearedQuarantinePeers: Int,
    val prunedTerminal: Int,
    val restoredPreDispatchProvisional: Int,
    val retainedUncertainProvisional: Int,
    val prunedSendRecoverySnapshots: Int,
)
