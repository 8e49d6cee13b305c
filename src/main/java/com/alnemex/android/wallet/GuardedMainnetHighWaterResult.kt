/*
 * Pairs a high-water disposition with the stored snapshot it refers to.
 */
package com.alnemex.android.wallet

data class GuardedMainnetHighWaterResult(
    val disposition: GuardedMainnetHighWaterDisposition,
    val snapshot: GuardedMainnetHighWaterSnapshot,
)
