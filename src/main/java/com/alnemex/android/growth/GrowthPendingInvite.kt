/*
 * A stored pending invite: schema version, host and slug, plus receive time and local expiry in
 * milliseconds.
 */
package com.alnemex.android.growth

data class GrowthPendingInvite(
    val schemaVersion: Int,
    val trustedHost: String,
    val opaqueSlug: String,
    val receivedAtMillis: Long,
    val localExpiresAtMillis: Long,
)
