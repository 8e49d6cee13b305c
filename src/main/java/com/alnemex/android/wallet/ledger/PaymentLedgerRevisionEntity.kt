/*
 * Holds one immutable revision of a ledger event: its old and new status and transaction ids, the
 * reason, and the time.
 */
package com.alnemex.android.wallet.ledger

data class PaymentLedgerRevisionEntity(
    val walletRootId: String,
    val eventId: String,
    val revision: Int,
    val revisionId: String,
    val reason: String,
    val previousStatus: String,
    val newStatus: String,
    val previousTxId: String?,
    val newTxId: String?,
    val replacementTxId: String?,
    val changedAtMillis: Long,
)
