/*
 * Lists the reasons a ledger event can be revised, each paired with the fixed string stored for
 * it.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerRevisionReason(val persistedValue: String) {
    PendingTransactionBound("pending_transaction_bound"),
    ChainAccepted("chain_accepted"),
    ChainReaccepted("chain_reaccepted"),
    ChainReorged("chain_reorged"),
    TransactionReplaced("transaction_replaced"),
    ReplacementAccepted("replacement_accepted"),
}
