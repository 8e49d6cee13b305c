/*
 * Holds one signed transaction as hex, with its payload, sompi amounts, orphan flag and JSON
 * model.
 */
package com.alnemex.android.core

data class NativeSignedContextualMessageTransaction(
    val transactionHex: String,
    val payloadHex: String,
    val totalInputSompi: ULong,
    val feeSompi: ULong,
    val outputAmountSompi: ULong,
    val allowOrphan: Boolean,
    val transactionModelJson: String,
    val transactionIdHex: String?,
    val isPayment: Boolean = false,
)
