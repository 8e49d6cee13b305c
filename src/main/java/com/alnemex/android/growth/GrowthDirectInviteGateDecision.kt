/*
 * Holds whether a direct invite is allowed and, when blocked, the reason; updateRequired is true
 * only for BuildTooOld.
 */
package com.alnemex.android.growth

data class GrowthDirectInviteGateDecision(
    val enabled: Boolean,
    val blockedReason: GrowthDirectInviteBlockReason? = null,
) {
    val updateRequired: Boolean
        get() = blockedReason == GrowthDirectInviteBlockReason.BuildTooOld
}
