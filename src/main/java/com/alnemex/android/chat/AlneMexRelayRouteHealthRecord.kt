/*
 * Holds one timed health measurement for a relay route, with latency optional.
 */
package com.alnemex.android.chat

data class AlneMexRelayRouteHealthRecord(
    val routeFingerprint: String,
    val latencyMillis: Double?,
    val measuredAtMillis: Long,
    val source: AlneMexRelayRouteHealthSource,
)
