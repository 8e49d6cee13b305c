/*
 * Allows an action only when the master flag and that action's own flag are both true. For
 * example, a false master flag blocks both create and claim.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3EffectiveGateDecision(
    val masterEnabled: Boolean,
    val createEnabled: Boolean,
    val claimEnabled: Boolean,
) {
    val canCreate: Boolean get() = masterEnabled && createEnabled
    val canClaim: Boolean get() = masterEnabled && claimEnabled
}
