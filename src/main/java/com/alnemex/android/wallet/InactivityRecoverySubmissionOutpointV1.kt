/*
 * Identifies a previous output by its transaction id string and Long index.
 */
package com.alnemex.android.wallet

data class InactivityRecoverySubmissionOutpointV1(
    val transactionId: String,
    val index: Long
)
