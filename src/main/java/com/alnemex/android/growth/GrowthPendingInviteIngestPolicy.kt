/*
 * Gates ingestion on direct targets and the GrowthDirectInviteClaim flag, so allowStore and
 * showSurface always come out equal.
 */
package com.alnemex.android.growth

object GrowthPendingInviteIngestPolicy {
    fun evaluate(
        snapshot: GrowthGateSnapshot,
        isDirectTarget: Boolean,
    ): GrowthPendingInviteGateDecision {
        val allow = isDirectTarget &&
            snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim)
        return GrowthPendingInviteGateDecision(allowStore = allow, showSurface = allow)
    }

    /**
     * Fixes isDirectTarget to true, so the answer depends only on the gate flag.
     */
    fun shouldIngest(snapshot: GrowthGateSnapshot): Boolean = evaluate(snapshot, true).allowStore
}
