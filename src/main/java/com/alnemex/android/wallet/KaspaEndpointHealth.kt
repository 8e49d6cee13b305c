/*
 * Immutable record of an endpoint's observed state. The defaults stand for nothing recorded yet:
 * no latency, zero timestamps and failures, and both flags false.
 */
package com.alnemex.android.wallet

internal data class KaspaEndpointHealth(
    val latencyMillis: Double? = null,
    val lastSuccessAtMillis: Long = 0L,
    val lastFailureAtMillis: Long = 0L,
    val failureCount: Int = 0,
    val isSynced: Boolean = false,
    val isUtxoIndexed: Boolean = false,
    val lastError: String? = null,
)
