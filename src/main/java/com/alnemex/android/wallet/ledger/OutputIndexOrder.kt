/*
 * Compares ledger events by ascending output index.
 */
package com.alnemex.android.wallet.ledger

private val outputIndexOrder = compareBy<PaymentLedgerEvent> { it.outputIndex }
