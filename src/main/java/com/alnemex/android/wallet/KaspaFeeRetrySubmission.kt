/*
 * Pairs a transaction id and a caller-typed context with a retry fee multiplier.
 */
package com.alnemex.android.wallet

data class KaspaFeeRetrySubmission<Context>(
    val txId: String,
    val context: Context,
    val feeMultiplier: Double
)
