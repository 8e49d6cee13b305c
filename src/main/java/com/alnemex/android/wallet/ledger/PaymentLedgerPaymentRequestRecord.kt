/*
 * Pairs a payment-request replay record with the ledger-side details, such as classification,
 * output index, optional fee, addresses and record time, that the adapter validates and copies
 * into an intent.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.PaymentRequestReplayRecord

data class PaymentLedgerPaymentRequestRecord(
    val replay: PaymentRequestReplayRecord,
    val classification: PaymentLedgerClassification,
    val outputIndex: Int,
    val networkFeeSompi: Long?,
    val sourceAddress: String?,
    val counterpartyLabel: String?,
    val memo: String?,
    val relationship: PaymentLedgerRelationship?,
    val relatedEventId: String?,
    val recordedAtMillis: Long
)
