/*
 * Pairs whether to release the value moment with the continuation to take once identity is ready.
 */
package com.alnemex.android.growth

data class GrowthIdentityReadyActionDecision(
    val releaseValueMoment: Boolean,
    val continuation: GrowthIdentityReadyContinuation,
)
