/*
 * Bundles schema version, stage, and optional slugSha256 and pending invite into one immutable
 * value.
 */
package com.alnemex.android.growth

public data class GrowthDirectInstallReferrerState(
    val schemaVersion: Int,
    val stage: GrowthDirectInstallReferrerStage,
    val slugSha256: String?,
    val pendingInvite: GrowthPendingInvite?,
)
