/*
 * Lets a direct-install-referrer state cross the backup boundary only when its stage is Pending
 * and the clock policy judges its pending invite Valid. Export encodes such a state. Restore wraps
 * it for restoring. Because the check runs again at restore time, a state exported while valid is
 * ignored if its invite has since stopped being Valid.
 */
package com.alnemex.android.growth

object GrowthDirectInstallReferrerBackupPolicy {
    /**
     * Exports only a pending state whose invite is still valid; anything else
     * yields null.
     */
    fun exportCanonical(
        value: GrowthDirectInstallReferrerState,
        nowMillis: Long
    ): String? {
        val pendingInvite = value.pendingInvite ?: return null
        if (
            value.stage != GrowthDirectInstallReferrerStage.Pending ||
            GrowthPendingInviteClockPolicy.state(pendingInvite, nowMillis) !=
            GrowthPendingInviteTemporalState.Valid
        ) {
            return null
        }
        return GrowthDirectInstallReferrerStateCodec.encode(value)
    }

    fun restoreDecision(
        value: GrowthDirectInstallReferrerState,
        nowMillis: Long
    ): GrowthDirectInstallReferrerBackupRestoreDecision {
        // Read once into a local so the null check smart-casts it for the clock policy call.
        val pendingInvite = value.pendingInvite
        return if (
            value.stage == GrowthDirectInstallReferrerStage.Pending &&
            pendingInvite != null &&
            GrowthPendingInviteClockPolicy.state(pendingInvite, nowMillis) ==
            GrowthPendingInviteTemporalState.Valid
        ) {
            GrowthDirectInstallReferrerBackupRestoreDecision.RestorePending(value)
        } else {
            GrowthDirectInstallReferrerBackupRestoreDecision.IgnoreOptionalState
        }
    }
}
