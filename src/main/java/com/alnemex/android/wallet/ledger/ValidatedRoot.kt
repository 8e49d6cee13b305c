/*
 * Bundles a list of payment ledger intent entities with a list of ledger events, visible only
 * within this file.
 */
package com.alnemex.android.wallet.ledger

private data class ValidatedRoot(val intents: List<PaymentLedgerIntentEntity>, val events: List<PaymentLedgerEvent>)
