/*
 * Lists the possible outcomes of a barrier step as a closed set, so a `when` over it must handle
 * every case. Released and Accepted carry the next record revision; Released also reports whether
 * the local blocked snapshot stayed byte-exact. LocalMaterialized carries the release evidence,
 * and the remaining cases carry no data.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3BarrierResult {
    class Released(
        val nextRecordRevision: Long,
        val localBlockedSnapshotStayedByteExact: Boolean,
    ) : DirectInviteRecoveryV3BarrierResult
    class Accepted(val nextRecordRevision: Long) : DirectInviteRecoveryV3BarrierResult
    data object Complete : DirectInviteRecoveryV3BarrierResult
    class LocalMaterialized(
        val releaseEvidence: DirectInviteRecoveryV3BarrierReleaseEvidence,
    ) : DirectInviteRecoveryV3BarrierResult
    data object SessionAdoptionRequired : DirectInviteRecoveryV3BarrierResult
    data object SecurityLocked : DirectInviteRecoveryV3BarrierResult
    data object GuardRejected : DirectInviteRecoveryV3BarrierResult
    data object GateOff : DirectInviteRecoveryV3BarrierResult
    data object Conflict : DirectInviteRecoveryV3BarrierResult
    data object Retryable : DirectInviteRecoveryV3BarrierResult
}
