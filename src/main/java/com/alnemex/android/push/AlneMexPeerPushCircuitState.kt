/*
 * Value holder for a push circuit: its routes, global quarantine and probe budget, round-robin
 * cursor and sender quarantine.
 */
package com.alnemex.android.push

/**
 * Defaults describe an empty circuit with no quarantine and zero probe budget.
 */
internal data class AlneMexPeerPushCircuitState(
    val routes: List<AlneMexPeerPushCircuitRoute> = emptyList(),
    val globalQuarantined: Boolean = false,
    val globalProbeBudget: Int = 0,
    val roundRobinCursorHash: String? = null,
    val quarantinedSenderHashes: Set<String> = emptySet(),
    val senderProbeHash: String? = null,
)
