/*
 * Holds one ledger event as an immutable record; Kotlin generates equals, hashCode, copy and
 * toString over every constructor property, amounts are whole Long values and the time fields are
 * Long milliseconds.
 */
package com.alnemex.android.wallet.ledger

/**
 * No field is checked here, and equality compares all fields, so two copies of an event differ if
 * only revision or updatedAtMillis differs.
 */
data class PaymentLedgerEventEntity(
    val walletRootId: String,
    val eventId: String,
    val intentSha256: String,
    val txId: String?, val outputIndex: Int?, val paymentRequestId: String?,
    val network: String, val intentClass: String, val origin: String, val metadataConfidence: String,
    val evidenceKind: String, val evidenceSha256: String,
    val occurredAtMillis: Long, val chainAcceptedAtMillis: Long?,
    val direction: String, val classification: String,
    val asset: String, val amountSompi: Long, val paymentNetworkFeeSompi: Long?, val expectedAmountSompi: Long?,
    val economicGroupId: String, val settlement: String, val relationship: String?, val relatedEventId: String?,
    val counterpartyLabel: String?, val counterpartyAddress: String?, val sourceAddress: String?,
    val memo: String?, val status: String, val replacedByTxId: String?, val revision: Int,
    val createdAtMillis: Long, val updatedAtMillis: Long,
)
