package com.alnemex.android.wallet.ledger

/** Audit record of one change to a ledger event. */
data class PaymentLedgerRevision(
    val revisionId: String,
    val walletRootId: String,
    val eventId: String,
    val revision: Int,
    val reason: PaymentLedgerRevisionReason,
    val previousStatus: PaymentLedgerStatus,
    val newStatus: PaymentLedgerStatus,
    val previousTxId: String?,
    val newTxId: String?,
    val replacementTxId: String?,
    val changedAtMillis: Long,
)
