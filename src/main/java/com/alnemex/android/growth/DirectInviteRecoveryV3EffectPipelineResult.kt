/*
 * Lists the effect pipeline's outcomes as a closed set of seven payload-free cases and one case
 * carrying a receipt, so a `when` over it can cover every case.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3EffectPipelineResult {
    data object GateOff : DirectInviteRecoveryV3EffectPipelineResult
    data object Absent : DirectInviteRecoveryV3EffectPipelineResult
    data object SessionAdoptionRequired : DirectInviteRecoveryV3EffectPipelineResult
    data object SecurityLocked : DirectInviteRecoveryV3EffectPipelineResult
    data object Conflict : DirectInviteRecoveryV3EffectPipelineResult
    data object GuardRejected : DirectInviteRecoveryV3EffectPipelineResult
    data object EffectSecurityTerminalRequired : DirectInviteRecoveryV3EffectPipelineResult
    /**
     * The only case with data; it is a plain class, so two instances compare by identity, unlike
     * the data objects.
     */
    class Retained(val receipt: DirectInviteRecoveryV3EffectReceipt) : DirectInviteRecoveryV3EffectPipelineResult
}
