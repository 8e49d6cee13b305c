/*
 * Holds a tested relay endpoint, the upload URL and the elapsed time in milliseconds.
 */
package com.alnemex.android.chat

data class RelayConnectionTestResult(
    val endpoint: AlneMexRelayEndpointConfig,
    val uploadUrl: String,
    val elapsedMs: Double,
)
