/*
 * Immutable record of one relay timing measurement; byteCount, elapsedMs and details may be null.
 */
package com.alnemex.android.chat

data class AlneMexRelayTimingEvent(
    val phase: String,
    val scheme: String,
    val host: String,
    val routeKind: String,
    val byteCount: Long?,
    val elapsedMs: Double?,
    val success: Boolean,
    val details: String? = null
)
