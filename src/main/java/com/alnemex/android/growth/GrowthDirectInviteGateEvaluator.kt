/*
 * Decides whether a direct invite is allowed by running checks in a fixed order: the build flag,
 * runtime config availability, rollout inclusion, the master invite switch, and finally the gate's
 * own declared value. The first failing check returns, so the reason always names the earliest
 * blocker. A config rejected only because the build is below the minimum still runs the
 * authenticated rollout, master and gate checks. As a result, BuildTooOld is reported only when
 * those checks would otherwise pass.
 */
package com.alnemex.android.growth

internal object GrowthDirectInviteGateEvaluator {
    fun evaluate(
        inviteBuildEnabled: Boolean,
        gate: ContactGrowthGate,
        snapshot: GrowthGateSnapshot,
        availability: GrowthRuntimeAvailability,
    ): GrowthDirectInviteGateDecision {
        // Only mutation-scope gates are accepted; any other scope throws IllegalArgumentException
        // before any check runs.
        require(gate.scope == ContactGrowthGate.Scope.Mutation)
        if (!inviteBuildEnabled) return blocked(GrowthDirectInviteBlockReason.BuildDisabled)
        when (availability) {
            GrowthRuntimeAvailability.Missing -> return blocked(GrowthDirectInviteBlockReason.RuntimeMissing)
            GrowthRuntimeAvailability.Unavailable -> return blocked(GrowthDirectInviteBlockReason.RuntimeUnavailable)
            is GrowthRuntimeAvailability.Rejected ->
                return when (availability.reason) {
                    GrowthRuntimeConfigRejection.Expired -> blocked(GrowthDirectInviteBlockReason.RuntimeExpired)
                    // Example: rollout included, master on and gate declared true gives
                    // BuildTooOld. A missing authenticated state is reported as RuntimeInvalid.
                    GrowthRuntimeConfigRejection.BuildBelowMinimum -> {
                        val authenticated = availability.authenticatedState
                            ?: return blocked(GrowthDirectInviteBlockReason.RuntimeInvalid)
                        if (!authenticated.rolloutIncluded) {
                            blocked(GrowthDirectInviteBlockReason.RolloutExcluded)
                        } else if (!authenticated.effectiveSnapshot.contactGrowthInvites) {
                            blocked(GrowthDirectInviteBlockReason.MasterDisabled)
                        } else if (!authenticated.effectiveSnapshot.declaredValue(gate)) {
                            blocked(GrowthDirectInviteBlockReason.ChildDisabled)
                        } else {
                            blocked(GrowthDirectInviteBlockReason.BuildTooOld)
                        }
                    }
                    else -> blocked(GrowthDirectInviteBlockReason.RuntimeInvalid)
                }
            is GrowthRuntimeAvailability.Active ->
                if (!availability.rolloutIncluded) {
                    return blocked(GrowthDirectInviteBlockReason.RolloutExcluded)
                }
            // Untracked skips the rollout check and goes straight to the local snapshot checks.
            GrowthRuntimeAvailability.Untracked -> Unit
        }
        // Only Active-and-included or Untracked availability reaches here; the master switch is
        // checked before the per-gate value.
        if (!snapshot.contactGrowthInvites) return blocked(GrowthDirectInviteBlockReason.MasterDisabled)
        if (!snapshot.declaredValue(gate)) return blocked(GrowthDirectInviteBlockReason.ChildDisabled)
        return GrowthDirectInviteGateDecision(enabled = true)
    }

    private fun blocked(reason: GrowthDirectInviteBlockReason): GrowthDirectInviteGateDecision =
        GrowthDirectInviteGateDecision(enabled = false, blockedReason = reason)
}
