/*
 * Holds direct-invite limits: invite lifetime in seconds, per-owner cap on active invites, and
 * hourly create and claim rates.
 */
package com.alnemex.android.growth

data class GrowthRuntimeDirectInvitePolicy(
    val directInviteTtlSeconds: Long,
    val maxActiveDirectInvitesPerOwner: Long,
    val createRequestsPerHour: Long,
    val claimAttemptsPerHour: Long,
)
