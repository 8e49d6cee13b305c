/*
 * Holds one security finding: a required reason code plus an optional size, hashes and an observed
 * transaction id.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3SecurityEvidence(
    val reasonCode: DirectInviteRecoveryV3SecurityReason,
    val measuredPayloadBytes: Long?,
    val payloadSha256: String?,
    val routeAliasSha256: String?,
    val observedTxId: String?,
)
