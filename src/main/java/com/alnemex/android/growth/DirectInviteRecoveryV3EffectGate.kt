/*
 * Names three effect gates; allows maps each gate to one flag of a gate decision.
 */
package com.alnemex.android.growth

enum class DirectInviteRecoveryV3EffectGate {
    Master, Create, Claim;
    fun allows(decision: DirectInviteRecoveryV3EffectiveGateDecision): Boolean = when (this) {
        Master -> decision.masterEnabled
        Create -> decision.canCreate
        Claim -> decision.canClaim
    }
}
