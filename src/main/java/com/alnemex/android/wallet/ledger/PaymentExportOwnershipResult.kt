/*
 * Models the three outcomes of an ownership proof request: not requested, a prepared proof, or a
 * coded failure.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentExportOwnershipResult {
    data object NotRequested : PaymentExportOwnershipResult
    data class Prepared(val proof: PreparedPaymentExportOwnershipProof) : PaymentExportOwnershipResult
    data class Failure(val code: PaymentExportOwnershipFailureCode) : PaymentExportOwnershipResult
}
