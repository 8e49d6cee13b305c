/*
 * Holds one event-to-transaction link of a wallet root, with its status, replacement ids and
 * timestamps.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerTransactionBinding(
    val walletRootId: String,
    val eventId: String,
    val txId: String,
    val status: PaymentLedgerStatus,
    val replacesTxId: String?,
    val replacedByTxId: String?,
    val observedAtMillis: Long,
    val acceptedAtMillis: Long?,
)
