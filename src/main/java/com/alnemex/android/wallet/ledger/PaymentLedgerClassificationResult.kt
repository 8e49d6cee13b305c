/*
 * Outcome of classifying a payment: either a list of ledger events, or no events because
 * classification is disabled, excluded with a reason, or failed with a code.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentLedgerClassificationResult {
    data class Classified(
        val events: List<PaymentLedgerEvent>,
    ) : PaymentLedgerClassificationResult

    data object Disabled : PaymentLedgerClassificationResult

    data class Excluded(
        val reason: PaymentLedgerExclusionReason,
    ) : PaymentLedgerClassificationResult

    data class Failure(
        val code: PaymentLedgerFailureCode,
    ) : PaymentLedgerClassificationResult
}
