/*
 * One transaction input: spent outpoint, signature script hex, sequence, sigop count, compute
 * budget.
 */
package com.alnemex.android.wallet

data class InactivityRecoverySubmissionInputV1(
    val previousOutpoint: InactivityRecoverySubmissionOutpointV1,
    val signatureScriptHex: String,
    val sequence: Long,
    val sigOpCount: Int,
    val computeBudget: Int
)
