/*
 * Three outcomes of a barrier release, none carrying data: applied, rejected, or retryable.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3DedicatedBarrierResult {
    data object Applied : DirectInviteRecoveryV3DedicatedBarrierResult
    data object Rejected : DirectInviteRecoveryV3DedicatedBarrierResult
    data object Retryable : DirectInviteRecoveryV3DedicatedBarrierResult
}
