/*
 * Describes one exported ledger event as an immutable value, with its amount in sompi and optional
 * evidence, valuation and acquisition details.
 */
package com.alnemex.android.wallet.ledger

/**
 * A null field means the event lacks that detail. Equality compares every field.
 */
data class PaymentExportTransaction(
    val txId: String,
    val outputIndex: Int?,
    val direction: PaymentLedgerDirection,
    val classification: PaymentLedgerClassification,
    val occurredAtMillis: Long,
    val chainAcceptedAtMillis: Long,
    val amountSompi: Long,
    val paymentNetworkFeeSompi: Long?,
    val eventEvidence: PaymentExportEventEvidence?,
    val valuation: PaymentExportValuation?,
    val acquisition: PaymentExportAcquisition?,
)
