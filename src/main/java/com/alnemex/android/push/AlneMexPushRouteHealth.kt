/*
 * Snapshot of push route health: degraded flag, reason, peer, and millisecond timestamps.
 */
package com.alnemex.android.push

data class AlneMexPushRouteHealth(
    val degraded: Boolean,
    val reason: String?,
    val peerAddress: String?,
    val updatedAtMillis: Long,
    val lastSuccessfulRegistrationAtMillis: Long,
    val lastSuccessfulPresenceAtMillis: Long,
)
