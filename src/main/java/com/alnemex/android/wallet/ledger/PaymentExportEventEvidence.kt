/*
 * Holds one ledger event's evidence for a payment export: ids, origin, metadata confidence,
 * evidence hash, an optional expected amount in sompi, settlement and relationship details,
 * optional counterparty and memo text, plus revision and timestamps.
 */
package com.alnemex.android.wallet.ledger

/**
 * As a data class, equality and hashing cover every field, including the revision and both
 * timestamps.
 */
data class PaymentExportEventEvidence(
    val eventId: String,
    val intentSha256: String,
    val paymentRequestId: String?,
    val origin: PaymentLedgerOrigin,
    val metadataConfidence: PaymentLedgerMetadataConfidence,
    val evidenceKind: PaymentLedgerEvidenceKind,
    val evidenceSha256: String,
    val expectedAmountSompi: Long?,
    val economicGroupId: String,
    val settlement: PaymentLedgerSettlement,
    val relationship: PaymentLedgerRelationship?,
    val relatedEventId: String?,
    val counterpartyLabel: String?,
    val counterpartyAddress: String?,
    val sourceAddress: String?,
    val memo: String?,
    val eventRevision: Int,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
)
