package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentExactDecimal
import com.alnemex.android.wallet.ledger.PaymentLedgerCanonical
import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import com.alnemex.android.wallet.ledger.PaymentLedgerRevision
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionReason
import com.alnemex.android.wallet.ledger.PaymentLedgerStatus
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBinding
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import com.alnemex.android.wallet.ledger.PaymentValuationMethod
import com.alnemex.android.wallet.ledger.PaymentValuationPoint
import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentValuationSource

internal object WalletV2AdvancedBackupCodec {
    // Replays the stored revisions in order and checks that they lead to the event's current state.
    private fun validateLedgerRevisionHistory(
        event: PaymentLedgerEvent,
        rows: List<PaymentLedgerRevisionEntity>,
    ): List<PaymentLedgerRevision> {
        // Replay starts from the state every event begins in: Pending, no transaction, no
        // acceptance time, and the event's creation time as the earliest allowed change.
        var status = PaymentLedgerStatus.Pending
        var txId: String? = null
        var replacementTxId: String? = null
        var acceptedAtMillis: Long? = null
        var previousChangedAtMillis = event.createdAtMillis
        val revisions = rows.mapIndexed { index, row ->
            require(row.walletRootId == event.walletRootId)
            val revision = ledgerRevision(row)
            require(revision.eventId == event.eventId)
            // Revisions are numbered from 1 with no gaps, so rows must arrive sorted by revision;
            // an empty list passes only if the event is still at revision 0.
            require(revision.revision == index + 1)
            require(revision.previousStatus == status)
            require(revision.previousTxId == txId)
            // Equal timestamps are allowed, so two revisions may share the same millisecond.
            require(revision.changedAtMillis >= previousChangedAtMillis)
            // The stored revision id must match one recomputed from the event as it stood after
            // this revision, so a row whose fields were altered after hashing is rejected even if
            // every transition rule below passes.
            require(
                revision.revisionId == PaymentLedgerCanonical.revision(
                    event = event.copy(
                        txId = revision.newTxId,
                        status = revision.newStatus,
                        revision = revision.revision,
                    ),
                    reason = revision.reason,
                    previousStatus = revision.previousStatus,
                    previousTxId = revision.previousTxId,
                    replacementTxId = revision.replacementTxId,
                    changedAtMillis = revision.changedAtMillis,
                ).revisionId,
            )
            when (revision.reason) {
                PaymentLedgerRevisionReason.PendingTransactionBound -> {
                    require(status == PaymentLedgerStatus.Pending)
                    require(txId == null)
                    require(revision.newStatus == PaymentLedgerStatus.Pending)
                    require(revision.newTxId != null)
                    require(revision.replacementTxId == null)
                }
                PaymentLedgerRevisionReason.ChainAccepted -> {
                    require(status == PaymentLedgerStatus.Pending)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(revision.newTxId != null)
                    // Acceptance may arrive without an earlier PendingTransactionBound revision,
                    // in which case the transaction is first named here.
                    require(txId == null || txId == revision.newTxId)
                    require(revision.replacementTxId == null)
                    acceptedAtMillis = revision.changedAtMillis
                }
                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    require(status == PaymentLedgerStatus.Reorged)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId == null)
                    acceptedAtMillis = revision.changedAtMillis
                }
                PaymentLedgerRevisionReason.ChainReorged -> {
                    require(status == PaymentLedgerStatus.Accepted)
                    require(revision.newStatus == PaymentLedgerStatus.Reorged)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId == null)
                }
                // Any state except Replaced may be replaced, and the replacement must differ from
                // the current transaction.
                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    require(
                        status == PaymentLedgerStatus.Pending ||
                            status == PaymentLedgerStatus.Accepted ||
                            status == PaymentLedgerStatus.Reorged,
                    )
                    require(revision.newStatus == PaymentLedgerStatus.Replaced)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId != null)
                    require(revision.replacementTxId != txId)
                    replacementTxId = revision.replacementTxId
                }
                // Here newTxId becomes the replacement, so after this step the event's txId is the
                // replacement and replacedByTxId is cleared.
                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    require(status == PaymentLedgerStatus.Replaced)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(txId != null && replacementTxId != null)
                    require(revision.newTxId == replacementTxId)
                    require(revision.replacementTxId == replacementTxId)
                    acceptedAtMillis = revision.changedAtMillis
                    replacementTxId = null
                }
            }
            status = revision.newStatus
            txId = revision.newTxId
            previousChangedAtMillis = revision.changedAtMillis
            revision
        }
        // The replayed end state must equal what the event row stores; with no revisions,
        // updatedAtMillis must equal createdAtMillis.
        require(event.revision == revisions.size)
        require(event.status == status)
        require(event.txId == txId)
        require(event.replacedByTxId == replacementTxId)
        // Reorged does not clear this, so it always holds the time of the most recent acceptance.
        require(event.chainAcceptedAtMillis == acceptedAtMillis)
        require(event.updatedAtMillis == previousChangedAtMillis)
        return revisions
    }

    /**
     * An unknown persisted status throws IllegalArgumentException.
     */
    private fun ledgerBinding(row: PaymentLedgerTransactionBindingEntity): PaymentLedgerTransactionBinding =
        PaymentLedgerTransactionBinding(
            walletRootId = row.walletRootId,
            eventId = row.eventId,
            txId = row.txId,
            status = PaymentLedgerStatus.values().firstOrNull { it.persistedValue == row.status }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            replacesTxId = row.replacesTxId,
            replacedByTxId = row.replacedByTxId,
            observedAtMillis = row.observedAtMillis,
            acceptedAtMillis = row.acceptedAtMillis,
        )

    /**
     * Rebuilds the bindings the revision history implies; it expects revisions already checked by
     * validateLedgerRevisionHistory.
     */
    private fun expectedLedgerBindings(
        walletRootId: String,
        eventId: String,
        revisions: List<PaymentLedgerRevision>,
    ): List<PaymentLedgerTransactionBinding> {
        // Keyed by txId in insertion order; a put that returns non-null means a transaction was
        // bound twice and is rejected.
        val bindings = linkedMapOf<String, PaymentLedgerTransactionBinding>()
        revisions.forEach { revision ->
            when (revision.reason) {
                PaymentLedgerRevisionReason.PendingTransactionBound -> {
                    val txId = requireNotNull(revision.newTxId)
                    require(
                        bindings.put(
                            txId,
                            PaymentLedgerTransactionBinding(
                                walletRootId,
                                eventId,
                                txId,
                                PaymentLedgerStatus.Pending,
                                null,
                                null,
                                revision.changedAtMillis,
                                null,
                            ),
                        ) == null,
                    )
                }
                PaymentLedgerRevisionReason.ChainAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = bindings[txId]
                    // Without a prior pending binding, the new one gets the acceptance time as
                    // both its observed and accepted time.
                    bindings[txId] = existing?.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    ) ?: PaymentLedgerTransactionBinding(
                        walletRootId,
                        eventId,
                        txId,
                        PaymentLedgerStatus.Accepted,
                        null,
                        null,
                        revision.changedAtMillis,
                        revision.changedAtMillis,
                    )
                }
                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    )
                }
                PaymentLedgerRevisionReason.ChainReorged -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(status = PaymentLedgerStatus.Reorged)
                }
                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    val txId = requireNotNull(revision.newTxId)
                    val replacementTxId = requireNotNull(revision.replacementTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Replaced,
                        replacedByTxId = replacementTxId,
                    )
                    // The replacement starts Pending and points back to the transaction it
                    // replaces, which stays in the map marked Replaced.
                    require(
                        bindings.put(
                            replacementTxId,
                            PaymentLedgerTransactionBinding(
                                walletRootId,
                                eventId,
                                replacementTxId,
                                PaymentLedgerStatus.Pending,
                                txId,
                                null,
                                revision.changedAtMillis,
                                null,
                            ),
                        ) == null,
                    )
                }
                // newTxId is the replacement here, so this updates the binding created by
                // TransactionReplaced.
                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    )
                }
            }
        }
        // Sorting by observed time, then txId, gives a fixed order even when two bindings share a
        // timestamp.
        return bindings.values.sortedWith(
            compareBy<PaymentLedgerTransactionBinding> { it.observedAtMillis }.thenBy { it.txId },
        )
    }

    /**
     * An unknown source or method value throws IllegalArgumentException instead of falling back to
     * a default.
     */
    private fun valuationPoint(row: PaymentValuationRevisionEntity): PaymentValuationPoint =
        PaymentValuationPoint(
            valuationId = row.valuationId,
            revisionSha256 = row.revisionSha256,
            walletRootId = row.walletRootId,
            eventId = row.eventId,
            quoteCurrency = row.quoteCurrency,
            unitPrice = PaymentExactDecimal(row.unitPriceCoefficient, row.unitPriceScale),
            source = PaymentValuationSource.values().firstOrNull { it.persistedValue == row.source }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            method = PaymentValuationMethod.values().firstOrNull { it.persistedValue == row.method }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            sourceReference = row.sourceReference,
            evidenceSha256 = row.evidenceSha256,
            originalValue = row.originalValue,
            priceTimestampMillis = row.priceTimestampMillis,
            capturedAtMillis = row.capturedAtMillis,
            timeZoneOffsetMinutes = row.timeZoneOffsetMinutes,
            revision = row.revision,
            previousRevisionSha256 = row.previousRevisionSha256,
        )

}
