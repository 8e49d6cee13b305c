/*
 * Groups one wallet root's ledger intents, events, transaction bindings and revisions as entity
 * lists for a backup.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerBackupSnapshot(
    val walletRootId: String,
    val intents: List<PaymentLedgerIntentEntity>,
    val events: List<PaymentLedgerEventEntity>,
    val transactionBindings: List<PaymentLedgerTransactionBindingEntity>,
    val revisions: List<PaymentLedgerRevisionEntity>,
)
