/*
 * Models one KAS payment entry in a wallet ledger and checks whether its fields agree with each
 * other and with the canonical rules in PaymentLedgerCanonical. Validation ends by recomputing the
 * event id from the event itself, so an event whose content changed after its id was derived no
 * longer passes.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.wallet.KaspaNetwork

/**
 * Amounts are whole sompi held as Long. The constructor checks nothing, so an instance can hold
 * contradictory fields until isValid is called. Which nullable fields may be set depends on
 * status, direction and settlement.
 */
data class PaymentLedgerEvent(
  val eventId: String,
  val walletRootId: String,
  val intentSha256: String,
  val txId: String?,
  val outputIndex: Int?,
  val paymentRequestId: String?,
  val network: KaspaNetwork,
  val intentClass: PaymentLedgerIntentClass,
  val origin: PaymentLedgerOrigin,
  val metadataConfidence: PaymentLedgerMetadataConfidence,
  val evidenceKind: PaymentLedgerEvidenceKind,
  val evidenceSha256: String,
  val occurredAtMillis: Long,
  val chainAcceptedAtMillis: Long?,
  val direction: PaymentLedgerDirection,
  val classification: PaymentLedgerClassification,
  val asset: String,
  val amountSompi: Long,
  val paymentNetworkFeeSompi: Long?,
  val expectedAmountSompi: Long?,
  val economicGroupId: String,
  val settlement: PaymentLedgerSettlement,
  val relationship: PaymentLedgerRelationship?,
  val relatedEventId: String?,
  val counterpartyLabel: String?,
  val counterpartyAddress: String?,
  val sourceAddress: String?,
  val memo: String?,
  val status: PaymentLedgerStatus,
  val replacedByTxId: String?,
  val revision: Int,
  val createdAtMillis: Long,
  val updatedAtMillis: Long,
) {
  /**
   * The checks are one short-circuit && chain, so the first failing check returns false. The
   * eventId recomputation comes last, so it runs only once every cheaper check has passed. Status
   * decides which chain fields are needed: Accepted and Reorged need txId and
   * chainAcceptedAtMillis, and Pending forbids chainAcceptedAtMillis. Only Replaced may carry
   * replacedByTxId, and it must differ from txId. Incoming events must have no fee. Timestamps
   * must not decrease, so occurredAtMillis 1000 with chainAcceptedAtMillis 900 fails.
   */
  fun isValid(): Boolean = PaymentLedgerCanonical.isRootId(walletRootId) &&
    PaymentLedgerCanonical.isHash(eventId) &&
    PaymentLedgerCanonical.isHash(intentSha256) &&
    (txId == null || PaymentLedgerCanonical.isHash(txId)) &&
    (replacedByTxId == null || PaymentLedgerCanonical.isHash(replacedByTxId)) &&
    (txId == null || replacedByTxId != txId) &&
    (outputIndex == null || outputIndex in 0..1_000_000) &&
    (paymentRequestId == null || PaymentLedgerCanonical.isPaymentRequestId(paymentRequestId)) &&
    PaymentLedgerCanonical.isHash(economicGroupId) &&
    PaymentLedgerCanonical.isHash(evidenceSha256) &&
    occurredAtMillis > 0L &&
    (chainAcceptedAtMillis == null || chainAcceptedAtMillis >= occurredAtMillis) &&
    asset == "KAS" &&
    amountSompi > 0L &&
    (paymentNetworkFeeSompi == null || paymentNetworkFeeSompi > 0L) &&
    (expectedAmountSompi == null || expectedAmountSompi > 0L) &&
    // An expected amount is present exactly when settlement applies.
    (expectedAmountSompi == null) == (settlement == PaymentLedgerSettlement.NotApplicable) &&
    PaymentLedgerCanonical.sourceIsValid(intentClass, origin, metadataConfidence, evidenceKind) &&
    PaymentLedgerCanonical.classificationIsValid(intentClass, direction, classification) &&
    (direction != PaymentLedgerDirection.Incoming || paymentNetworkFeeSompi == null) &&
    PaymentLedgerCanonical.relationshipIsValid(classification, relationship, relatedEventId) &&
    PaymentLedgerCanonical.isOptionalText(counterpartyLabel, 128) &&
    PaymentLedgerCanonical.isOptionalAddress(counterpartyAddress, network) &&
    PaymentLedgerCanonical.isOptionalAddress(sourceAddress, network) &&
    PaymentLedgerCanonical.isOptionalText(memo, 1024) &&
    (status != PaymentLedgerStatus.Accepted || txId != null && chainAcceptedAtMillis != null) &&
    (status != PaymentLedgerStatus.Reorged || txId != null && chainAcceptedAtMillis != null) &&
    (status != PaymentLedgerStatus.Replaced || txId != null && replacedByTxId != null) &&
    (status == PaymentLedgerStatus.Replaced || replacedByTxId == null) &&
    (status != PaymentLedgerStatus.Pending || chainAcceptedAtMillis == null) &&
    revision >= 0 &&
    createdAtMillis >= occurredAtMillis &&
    updatedAtMillis >= createdAtMillis &&
    eventId == PaymentLedgerCanonical.eventId(this)
}
