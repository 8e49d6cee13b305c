/*
 * Result of awaiting local confirmation: either an exact confirmation or a failed barrier result.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3PostLocalAwaitResult {
    class Confirmed(val confirmation: DirectInviteRecoveryV3LocalConfirmation.Exact) : DirectInviteRecoveryV3PostLocalAwaitResult
    class Failed(val result: DirectInviteRecoveryV3BarrierResult) : DirectInviteRecoveryV3PostLocalAwaitResult
}
