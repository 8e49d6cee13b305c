/*
 * Carries a config's versioning, audience, environment, validity times, build targets and remote
 * policy as one value with read-only properties.
 */
package com.alnemex.android.wallet

data class GuardedMainnetConfigPayload(
    val schemaVersion: Int,
    val revision: Long,
    val audience: String,
    val environment: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val targets: List<GuardedMainnetConfigTarget>,
    val policy: GuardedMainnetRemotePolicy,
)
