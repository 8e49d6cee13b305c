/*
 * Bundles a wallet's payment ledger intents, events, transaction bindings and revisions as entity
 * lists beside a schema version, wallet root id and network.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity

/**
 * Data class equality compares each list element by element, plus the three header fields.
 */
data class WalletV2PaymentLedgerBackup(
    val schemaVersion: Int,
    val walletRootId: String,
    val network: String,
    val intents: List<PaymentLedgerIntentEntity>,
    val events: List<PaymentLedgerEventEntity>,
    val transactionBindings: List<PaymentLedgerTransactionBindingEntity>,
    val revisions: List<PaymentLedgerRevisionEntity>
)
