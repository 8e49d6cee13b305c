/*
 * Identifies a transaction output by its transaction id and index; equality compares both.
 */
package com.alnemex.android.wallet

data class InactivityRecoveryChainBindingOutpointV1(
    val transactionId: String,
    val index: Long
)
