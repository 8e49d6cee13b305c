/*
 * Records an action's effect outcome with its plan digest, disposition and evidence, which may be
 * null.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3EffectReceipt(
    val action: DirectInviteRecoveryV3PlanAction,
    val planDigestSha256: String,
    val disposition: DirectInviteRecoveryV3EffectDisposition,
    val evidence: DirectInviteRecoveryV3EffectEvidence?,
)
