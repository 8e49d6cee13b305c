/*
 * Carries an unsigned transaction as hex and JSON, with its id and sompi amounts.
 */
package com.alnemex.android.core

data class NativeUnsignedPrivatePaymentTransaction(
    val transactionHex: String,
    val transactionModelJson: String,
    val transactionIdHex: String,
    val totalInputSompi: ULong,
    val feeSompi: ULong,
    val changeAmountSompi: ULong,
)
