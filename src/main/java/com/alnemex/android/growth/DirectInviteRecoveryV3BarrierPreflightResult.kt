/*
 * Sealed result of a barrier preflight. Only Ready carries data, the dedicated barrier request.
 * The other cases are singleton data objects, so they can be compared by equality or matched
 * exhaustively.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3BarrierPreflightResult {
    class Ready(val request: DirectInviteRecoveryV3DedicatedBarrierRequest) :
        DirectInviteRecoveryV3BarrierPreflightResult
    data object Complete : DirectInviteRecoveryV3BarrierPreflightResult
    data object Conflict : DirectInviteRecoveryV3BarrierPreflightResult
    data object GuardRejected : DirectInviteRecoveryV3BarrierPreflightResult
    data object SessionAdoptionRequired : DirectInviteRecoveryV3BarrierPreflightResult
    data object SecurityLocked : DirectInviteRecoveryV3BarrierPreflightResult
    data object GateOff : DirectInviteRecoveryV3BarrierPreflightResult
}
