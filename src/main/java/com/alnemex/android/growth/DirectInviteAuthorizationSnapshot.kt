/*
 * Answers whether direct-invite claim, create or create recovery may proceed at a given clock
 * time. It uses one gate snapshot, an optional verified policy seam and an end time, all captured
 * together by fromVerifiedConfig. Every query first needs a positive time strictly before
 * validUntilMillis and then checks the gates. Create also hands the request to the seam's allows
 * check.
 */
package com.alnemex.android.growth

import com.alnemex.android.protocol.DirectInviteVerifiedPolicySeam
import com.alnemex.android.protocol.PreparedDirectInviteCreateRequest

internal class DirectInviteAuthorizationSnapshot private constructor(
    val gates: GrowthGateSnapshot,
    val verifiedPolicySeam: DirectInviteVerifiedPolicySeam?,
    private val validUntilMillis: Long
) {
    fun claimEnabled(nowMillis: Long): Boolean {
        // Rejects non-positive times and any time at or past the end, so with validUntilMillis
        // 5000 a time of 5000 already returns false.
        if (nowMillis <= 0L || nowMillis >= validUntilMillis) return false
        return gates.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim)
    }

    fun createEnabledFor(
        request: PreparedDirectInviteCreateRequest,
        nowMillis: Long
    ): Boolean {
        if (nowMillis <= 0L || nowMillis >= validUntilMillis) return false
        if (!gates.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate)) return false
        // Without a seam, create stays refused even when the create gate is on.
        val policy = verifiedPolicySeam ?: return false
        return policy.allows(request, nowMillis)
    }

    /**
     * Needs neither a seam nor a request, so replaying an already-built create still passes when
     * the snapshot has no seam.
     */
    internal fun createRecoveryEnabled(nowMillis: Long): Boolean =
        nowMillis > 0L &&
            nowMillis < validUntilMillis &&
            gates.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate)

    /**
     * Yields the seam only while both this snapshot and the seam's own configExpiresAtMillis lie
     * ahead of nowMillis.
     */
    internal fun createPolicyAt(nowMillis: Long): DirectInviteVerifiedPolicySeam? =
        verifiedPolicySeam?.takeIf {
            nowMillis > 0L &&
                nowMillis < validUntilMillis &&
                gates.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate) &&
                nowMillis < it.configExpiresAtMillis
        }

    companion object {
        /**
         * A validUntilMillis of 0 fails every time check, so each query on this instance returns
         * false or null.
         */
        val allOff = DirectInviteAuthorizationSnapshot(
            gates = GrowthGateSnapshot.allOff,
            verifiedPolicySeam = null,
            validUntilMillis = 0L
        )

        fun fromVerifiedConfig(
            config: VerifiedGrowthRuntimeConfig,
            context: GrowthRuntimeEvaluationContext,
            nowMillis: Long
        ): DirectInviteAuthorizationSnapshot {
            val gates = config.effectiveSnapshot(context, nowMillis)
            return DirectInviteAuthorizationSnapshot(
                gates = gates,
                verifiedPolicySeam = verifiedPolicySeamFromConfig(config, context, nowMillis),
                validUntilMillis = config.payload.expiresAtMillis
            )
        }
    }
}
