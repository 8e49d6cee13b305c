/*
 * Sealed set of chain updates for a payment ledger entry, each carrying a transaction id and a
 * millisecond timestamp, so a `when` over them can be exhaustive.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentLedgerChainUpdate {
    data class BindPending(
        val txId: String,
        val observedAtMillis: Long,
    ) : PaymentLedgerChainUpdate

    data class Accept(
        val txId: String,
        val acceptedAtMillis: Long,
    ) : PaymentLedgerChainUpdate

    /**
     * Holds two ids, the transaction being superseded and the one replacing it.
     */
    data class Replace(
        val originalTxId: String,
        val replacementTxId: String,
        val observedAtMillis: Long,
    ) : PaymentLedgerChainUpdate

    data class Reorg(
        val txId: String,
        val observedAtMillis: Long,
    ) : PaymentLedgerChainUpdate
}
