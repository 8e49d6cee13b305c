/*
 * Builds a fresh GrowthGateStore from the bridge's snapshot provider on every call, so each
 * decision reflects the snapshot at that moment. The three flags are passed positionally in the
 * decision's constructor order: invites, create, claim.
 */
package com.alnemex.android.growth

/** Reads the effective gate decision from the current growth gate snapshot. */
object DirectInviteRecoveryV3RuntimeGateProvider : DirectInviteRecoveryV3EffectiveGateProvider {
    override fun current(): DirectInviteRecoveryV3EffectiveGateDecision {
        val snapshot = GrowthGateStore(GrowthAppGateBridge.snapshotProvider())
            .currentSnapshot()
        return DirectInviteRecoveryV3EffectiveGateDecision(
            snapshot.isEnabled(ContactGrowthGate.ContactGrowthInvites),
            snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate),
            snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim),
        )
    }
}
