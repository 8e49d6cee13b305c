/*
 * Lists five ledger failure kinds, each carrying a fixed snake_case string in persistedValue.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerFailureCode(val persistedValue: String) {
    InvalidRequest("invalid_request"),
    AmountOverflow("amount_overflow"),
    InvalidTransition("invalid_transition"),
    WalletMismatch("wallet_mismatch"),
    TransactionMismatch("transaction_mismatch"),
}
