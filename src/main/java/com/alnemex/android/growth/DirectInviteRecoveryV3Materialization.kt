/*
 * Snapshot of a contact's materialization state, in which the id hash and timestamp may be null.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3Materialization(
    val status: DirectInviteRecoveryV3MaterializationStatus,
    val localContactIdHash: String?,
    val materializedAtEpochMs: Long?,
    val chatEnabled: Boolean,
    val peerBarrierState: DirectInviteRecoveryV3PeerBarrierState,
)
