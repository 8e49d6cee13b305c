/*
 * Requires all three switches before the direct install referrer may be consumed, and exposes the
 * set of allowed triggers.
 */
package com.alnemex.android.growth

object GrowthDirectInstallReferrerConsumptionPolicy {
    /**
     * Built once from entries, so every trigger constant is allowed and the getter returns this
     * same set.
     */
    private val allowedTriggersValue: Set<GrowthDirectInstallReferrerTrigger> =
        GrowthDirectInstallReferrerTrigger.entries.toSet()

    val allowedTriggers: Set<GrowthDirectInstallReferrerTrigger>
        get() = allowedTriggersValue

    fun canConsume(
        buildInviteEnabled: Boolean,
        snapshot: GrowthGateSnapshot,
        serverClaimGateEnabled: Boolean
    ): Boolean {
        return buildInviteEnabled &&
            serverClaimGateEnabled &&
            snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim)
    }
}
