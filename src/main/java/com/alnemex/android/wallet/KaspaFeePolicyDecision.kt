/*
 * Result of a fee decision: the multiplier, the normalized retry attempt and the "+"-joined reason
 * tags.
 */
package com.alnemex.android.wallet

data class KaspaFeePolicyDecision(
    val feeMultiplier: Double,
    val retryAttempt: Int,
    val reason: String
)
