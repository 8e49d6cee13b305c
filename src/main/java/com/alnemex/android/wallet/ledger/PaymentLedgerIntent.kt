/*
 * Holds, in read-only properties, a payment intent for one wallet on a Kaspa network, with its
 * classification, evidence hash, outputs and optional counterparty details.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

/**
 * Fee and expected amount are nullable sompi Longs, while both millisecond timestamps and the
 * economic group id are required.
 */
data class PaymentLedgerIntent(
    val walletRootId: String,
    val network: KaspaNetwork,
    val intentClass: PaymentLedgerIntentClass,
    val origin: PaymentLedgerOrigin,
    val metadataConfidence: PaymentLedgerMetadataConfidence,
    val evidenceKind: PaymentLedgerEvidenceKind,
    val evidenceSha256: String,
    val direction: PaymentLedgerDirection,
    val classification: PaymentLedgerClassification,
    val outputs: List<PaymentLedgerIntentOutput>,
    val networkFeeSompi: Long?,
    val expectedAmountSompi: Long?,
    val economicGroupId: String,
    val paymentRequestId: String?,
    val relationship: PaymentLedgerRelationship?,
    val relatedEventId: String?,
    val counterpartyLabel: String?,
    val counterpartyAddress: String?,
    val sourceAddress: String?,
    val memo: String?,
    val occurredAtMillis: Long,
    val createdAtMillis: Long,
)
