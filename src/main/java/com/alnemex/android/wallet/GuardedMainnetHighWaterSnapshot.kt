package com.alnemex.android.wallet

/**
 * The stored high-water state; a null mark means no config has been recorded yet.
 */
data class GuardedMainnetHighWaterSnapshot(
    val mark: GuardedMainnetHighWaterMark?,
    val highestObservedAtMillis: Long,
    val generation: Long,
)
