package com.alnemex.android.wallet.ledger

import android.database.sqlite.SQLiteConstraintException
import com.alnemex.android.wallet.KaspaNetwork
import java.util.Locale

// Resets the chain-dependent fields so the event starts out as a fresh pending record.
internal fun PaymentLedgerEvent.initialState(): PaymentLedgerEvent =
    copy(
        txId = null,
        chainAcceptedAtMillis = null,
        status = PaymentLedgerStatus.Pending,
        replacedByTxId = null,
        revision = 0,
        updatedAtMillis = createdAtMillis,
    )

/**
 * Enums are stored as their persisted strings. A null relationship stays null rather than being
 * mapped to a default.
 */
private fun PaymentLedgerEvent.toEntity(): PaymentLedgerEventEntity =
    PaymentLedgerEventEntity(
        walletRootId = walletRootId,
        eventId = eventId,
        intentSha256 = intentSha256,
        txId = txId,
        outputIndex = outputIndex,
        paymentRequestId = paymentRequestId,
        network = network.persistedNetwork(),
        intentClass = intentClass.persistedValue,
        origin = origin.persistedValue,
        metadataConfidence = metadataConfidence.persistedValue,
        evidenceKind = evidenceKind.persistedValue,
        evidenceSha256 = evidenceSha256,
        occurredAtMillis = occurredAtMillis,
        chainAcceptedAtMillis = chainAcceptedAtMillis,
        direction = direction.persistedValue,
        classification = classification.persistedValue,
        asset = asset,
        amountSompi = amountSompi,
        paymentNetworkFeeSompi = paymentNetworkFeeSompi,
        expectedAmountSompi = expectedAmountSompi,
        economicGroupId = economicGroupId,
        settlement = settlement.persistedValue,
        relationship = relationship?.persistedValue,
        relatedEventId = relatedEventId,
        counterpartyLabel = counterpartyLabel,
        counterpartyAddress = counterpartyAddress,
        sourceAddress = sourceAddress,
        memo = memo,
        status = status.persistedValue,
        replacedByTxId = replacedByTxId,
        revision = revision,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
    )

/**
 * Enum strings are decoded before isValid runs. An unknown value therefore fails in its decoder,
 * and a decoded event that breaks its own rules still fails with InvalidState.
 */
private fun PaymentLedgerEventEntity.toDomain(): PaymentLedgerEvent =
    PaymentLedgerEvent(
        eventId = eventId,
        walletRootId = walletRootId,
        intentSha256 = intentSha256,
        txId = txId,
        outputIndex = outputIndex,
        paymentRequestId = paymentRequestId,
        network = networkFromStorage(network),
        intentClass = intentClassFromStorage(intentClass),
        origin = originFromStorage(origin),
        metadataConfidence = metadataConfidenceFromStorage(metadataConfidence),
        evidenceKind = evidenceKindFromStorage(evidenceKind),
        evidenceSha256 = evidenceSha256,
        occurredAtMillis = occurredAtMillis,
        chainAcceptedAtMillis = chainAcceptedAtMillis,
        direction = directionFromStorage(direction),
        classification = classificationFromStorage(classification),
        asset = asset,
        amountSompi = amountSompi,
        paymentNetworkFeeSompi = paymentNetworkFeeSompi,
        expectedAmountSompi = expectedAmountSompi,
        economicGroupId = economicGroupId,
        settlement = settlementFromStorage(settlement),
        relationship = relationship?.let(::relationshipFromStorage),
        relatedEventId = relatedEventId,
        counterpartyLabel = counterpartyLabel,
        counterpartyAddress = counterpartyAddress,
        sourceAddress = sourceAddress,
        memo = memo,
        status = statusFromStorage(status),
        replacedByTxId = replacedByTxId,
        revision = revision,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
    ).also { event -> storeRequire(event.isValid()) { PaymentLedgerStoreFailure.InvalidState } }

private fun PaymentLedgerRevision.toEntity(): PaymentLedgerRevisionEntity =
    PaymentLedgerRevisionEntity(
        walletRootId = walletRootId,
        eventId = eventId,
        revision = revision,
        revisionId = revisionId,
        reason = reason.persistedValue,
        previousStatus = previousStatus.persistedValue,
        newStatus = newStatus.persistedValue,
        previousTxId = previousTxId,
        newTxId = newTxId,
        replacementTxId = replacementTxId,
        changedAtMillis = changedAtMillis,
    )

/**
 * Checks the raw row before decoding. Stored revisions are numbered from 1, and every txId present
 * must be a canonical hash.
 */
private fun PaymentLedgerRevisionEntity.toDomain(): PaymentLedgerRevision {
    storeRequire(
        PaymentLedgerCanonical.isRootId(walletRootId) &&
            PaymentLedgerCanonical.isHash(eventId) &&
            PaymentLedgerCanonical.isHash(revisionId) &&
            revision > 0 &&
            (previousTxId == null || PaymentLedgerCanonical.isHash(previousTxId)) &&
            (newTxId == null || PaymentLedgerCanonical.isHash(newTxId)) &&
            (replacementTxId == null || PaymentLedgerCanonical.isHash(replacementTxId)) &&
            changedAtMillis > 0,
    ) { PaymentLedgerStoreFailure.InvalidState }
    return PaymentLedgerRevision(
        revisionId = revisionId,
        walletRootId = walletRootId,
        eventId = eventId,
        revision = revision,
        reason = revisionReasonFromStorage(reason),
        previousStatus = statusFromStorage(previousStatus),
        newStatus = statusFromStorage(newStatus),
        previousTxId = previousTxId,
        newTxId = newTxId,
        replacementTxId = replacementTxId,
        changedAtMillis = changedAtMillis,
    )
}

private fun PaymentLedgerTransactionBinding.toEntity(): PaymentLedgerTransactionBindingEntity =
    PaymentLedgerTransactionBindingEntity(
        walletRootId = walletRootId,
        eventId = eventId,
        txId = txId,
        status = status.persistedValue,
        replacesTxId = replacesTxId,
        replacedByTxId = replacedByTxId,
        observedAtMillis = observedAtMillis,
        acceptedAtMillis = acceptedAtMillis,
    )

/**
 * Rejects a stored binding unless it matches the given event and keeps the status rules. Pending
 * has no acceptance time. Accepted and Reorged need one. Replaced holds exactly when
 * replacedByTxId is set. Neither linked txId may equal the binding's own txId.
 */
internal fun PaymentLedgerTransactionBindingEntity.toDomain(
    event: PaymentLedgerEvent,
): PaymentLedgerTransactionBinding {
    // Decoding first means an unknown status string fails with InvalidState before any field check
    // runs.
    val decodedStatus = statusFromStorage(status)
    storeRequire(
        walletRootId == event.walletRootId &&
            eventId == event.eventId &&
            PaymentLedgerCanonical.isHash(txId) &&
            (
                replacesTxId == null ||
                    PaymentLedgerCanonical.isHash(replacesTxId) && replacesTxId != txId
                ) &&
            (
                replacedByTxId == null ||
                    PaymentLedgerCanonical.isHash(replacedByTxId) && replacedByTxId != txId
                ) &&
            observedAtMillis >= event.createdAtMillis &&
            (acceptedAtMillis == null || acceptedAtMillis >= observedAtMillis) &&
            (
                decodedStatus != PaymentLedgerStatus.Pending || acceptedAtMillis == null
                ) &&
            (
                decodedStatus !in setOf(
                    PaymentLedgerStatus.Accepted,
                    PaymentLedgerStatus.Reorged,
                    ) || acceptedAtMillis != null
                ) &&
            (decodedStatus == PaymentLedgerStatus.Replaced) == (replacedByTxId != null) &&
            (decodedStatus == PaymentLedgerStatus.Replaced || replacedByTxId == null),
    ) { PaymentLedgerStoreFailure.InvalidState }
    return PaymentLedgerTransactionBinding(
        walletRootId = walletRootId,
        eventId = eventId,
        txId = txId,
        status = decodedStatus,
        replacesTxId = replacesTxId,
        replacedByTxId = replacedByTxId,
        observedAtMillis = observedAtMillis,
        acceptedAtMillis = acceptedAtMillis,
    )
}

/**
 * Bad caller input is reported as InvalidRequest. Bad stored data is reported as InvalidState
 * elsewhere in this file.
 */
internal fun requireRoot(walletRootId: String) {
    storeRequire(PaymentLedgerCanonical.isRootId(walletRootId)) {
        PaymentLedgerStoreFailure.InvalidRequest
    }
}

internal fun requireRootAndEvent(walletRootId: String, eventId: String) {
    requireRoot(walletRootId)
    storeRequire(PaymentLedgerCanonical.isHash(eventId)) {
        PaymentLedgerStoreFailure.InvalidRequest
    }
}

/**
 * Orders by occurredAtMillis, then by eventId as a string. The test is strict, so the cursor's own
 * event is not after itself. With cursor (1000, "b"), event (1000, "c") is after and (1000, "b")
 * is not.
 */
internal fun PaymentLedgerEvent.isAfter(cursor: PaymentLedgerExportPageCursor): Boolean =
    occurredAtMillis > cursor.occurredAtMillis ||
        occurredAtMillis == cursor.occurredAtMillis && eventId > cursor.eventId

/**
 * A null expected amount means there is no target to settle against. With expected 100: total 90
 * gives Partial, 110 gives Overpaid, 100 gives Settled.
 */
internal fun settlement(total: Long, expected: Long?): PaymentLedgerSettlement = when {
    expected == null -> PaymentLedgerSettlement.NotApplicable
    total < expected -> PaymentLedgerSettlement.Partial
    total > expected -> PaymentLedgerSettlement.Overpaid
    else -> PaymentLedgerSettlement.Settled
}

/**
 * An empty input sums to 0. Math.addExact throws on overflow instead of wrapping, for example
 * Long.MAX_VALUE plus 1, and that becomes AmountOverflow with the cause kept.
 */
internal fun checkedSum(values: Iterable<Long>): Long = try {
    values.fold(0L) { total, value -> Math.addExact(total, value) }
} catch (cause: ArithmeticException) {
    throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.AmountOverflow, cause)
}

/**
 * Locale.ROOT keeps the stored name the same on every device locale. networkFromStorage compares
 * against this exact form.
 */
internal fun KaspaNetwork.persistedNetwork(): String = name.lowercase(Locale.ROOT)

/**
 * singleOrNull fails on no match and on more than one match. If two entries shared a persisted
 * value, reading either one would fail.
 */
private fun networkFromStorage(value: String): KaspaNetwork =
    KaspaNetwork.entries.singleOrNull { it.persistedNetwork() == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun intentClassFromStorage(value: String): PaymentLedgerIntentClass =
    PaymentLedgerIntentClass.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun originFromStorage(value: String): PaymentLedgerOrigin =
    PaymentLedgerOrigin.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun metadataConfidenceFromStorage(value: String): PaymentLedgerMetadataConfidence =
    PaymentLedgerMetadataConfidence.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun evidenceKindFromStorage(value: String): PaymentLedgerEvidenceKind =
    PaymentLedgerEvidenceKind.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun directionFromStorage(value: String): PaymentLedgerDirection =
    PaymentLedgerDirection.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun classificationFromStorage(value: String): PaymentLedgerClassification =
    PaymentLedgerClassification.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun settlementFromStorage(value: String): PaymentLedgerSettlement =
    PaymentLedgerSettlement.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun relationshipFromStorage(value: String): PaymentLedgerRelationship =
    PaymentLedgerRelationship.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun statusFromStorage(value: String): PaymentLedgerStatus =
    PaymentLedgerStatus.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

private fun revisionReasonFromStorage(value: String): PaymentLedgerRevisionReason =
    PaymentLedgerRevisionReason.entries.singleOrNull { it.persistedValue == value }
        ?: storeFail(PaymentLedgerStoreFailure.InvalidState)

/**
 * Walks the whole cause chain, so a constraint error wrapped by other layers still counts. A class
 * whose simple name contains "Constraint" in any case also matches, not only
 * SQLiteConstraintException. A null receiver returns false.
 */
internal fun Throwable?.hasConstraintCause(): Boolean {
    var current = this
    while (current != null) {
        if (
            current is SQLiteConstraintException ||
            current.javaClass.simpleName.contains("Constraint", ignoreCase = true)
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * Sorts every list by a key ending in an id, so the same contents always come out in the same
 * order, whatever order they were read in.
 */
internal fun PaymentLedgerBackupSnapshot.normalized(): PaymentLedgerBackupSnapshot =
    copy(
        intents = intents.sortedWith(compareBy({ it.createdAtMillis }, { it.intentSha256 })),
        events = events.sortedWith(compareBy({ it.occurredAtMillis }, { it.eventId })),
        transactionBindings = transactionBindings.sortedWith(
            compareBy({ it.eventId }, { it.observedAtMillis }, { it.txId }),
        ),
        revisions = revisions.sortedWith(compareBy({ it.eventId }, { it.revision })),
    )

/**
 * Inline, so the failure lambda is only evaluated when the condition is false.
 */
private inline fun storeRequire(condition: Boolean, failure: () -> PaymentLedgerStoreFailure) {
    if (!condition) storeFail(failure())
}

/**
 * The Nothing return type lets callers use it on the right of ?: as an expression.
 */
internal fun storeFail(failure: PaymentLedgerStoreFailure): Nothing =
    throw PaymentLedgerStoreException(failure)
