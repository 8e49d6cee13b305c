/*
 * Outcome of awaiting a barrier preflight. Confirmed carries the projection and an exact local
 * confirmation. Failed wraps the preflight result, so a `when` over both cases needs no else.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3BarrierPreflightAwaitResult {
    class Confirmed(
        val projection: DirectInviteRecoveryV3BarrierPreflightProjection,
        val confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact,
    ) : DirectInviteRecoveryV3BarrierPreflightAwaitResult

    class Failed(
        val result: DirectInviteRecoveryV3BarrierPreflightResult,
    ) : DirectInviteRecoveryV3BarrierPreflightAwaitResult
}
