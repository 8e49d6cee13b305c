/*
 * Snapshot of the relay route, host and upload URL used, with timing.
 */
package com.alnemex.android.chat

data class RelayRouteRuntimeSnapshot(
    val routeKind: String,
    val host: String,
    val uploadUrl: String,
    val elapsedMs: Double?,
    val updatedAtMillis: Long,
    val usedEuBypass: Boolean,
)
