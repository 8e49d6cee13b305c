package com.alnemex.android.growth

/**
 * Growth-runtime artifact payload.
 */
data class GrowthRuntimePayload(
    val schemaVersion: Int,
    val revision: Long,
    val audience: String,
    val environment: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val targets: List<GrowthRuntimeTarget>,
    val gates: GrowthGateSnapshot,
    val rolloutBasisPoints: Int,
    val policy: GrowthRuntimeDirectInvitePolicy
)
