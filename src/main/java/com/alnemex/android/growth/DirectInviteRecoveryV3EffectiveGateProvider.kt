/*
 * Supplies a gate decision on demand through `current()`.
 */
package com.alnemex.android.growth

interface DirectInviteRecoveryV3EffectiveGateProvider {
    fun current(): DirectInviteRecoveryV3EffectiveGateDecision
}
