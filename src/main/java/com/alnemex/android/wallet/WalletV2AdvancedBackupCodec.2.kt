package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerCanonical
import com.alnemex.android.wallet.ledger.PaymentLedgerDirection
import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import com.alnemex.android.wallet.ledger.PaymentLedgerIntent
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentOutput
import com.alnemex.android.wallet.ledger.PaymentLedgerOutputOwnership

object WalletV2AdvancedBackupCodec {
    /**
     * Checks a payment ledger backup for consistency with the given wallet root and network
     * and returns it with its intents, events, bindings and revisions in canonical order.
     */
    private fun validatedLedger(
        value: WalletV2PaymentLedgerBackup,
        root: String,
        network: String,
    ): WalletV2PaymentLedgerBackup {
        requireScope(value, root, network)
        // These caps bound the memory used and the linear scans over events done for each revision
        // and binding key.
        require(value.intents.size <= 10_000)
        require(value.events.size <= 50_000)
        require(value.transactionBindings.size <= 100_000)
        require(value.revisions.size <= 100_000)
        // Sorting makes the output order independent of the backup's row order. A null output
        // index sorts as -1, ahead of every real index.
        val events = value.events.map(::ledgerEvent).sortedWith(
            compareBy<PaymentLedgerEvent>({ it.intentSha256 }, { it.outputIndex ?: -1 }, { it.eventId }),
        )
        events.forEach {
            require(it.walletRootId == root && it.network.persistedName() == network)
        }
        requireUnique(events) { it.eventId }
        val eventsByIntent = events.groupBy { it.intentSha256 }
        // Intents are ordered by creation time, and the hash breaks ties between equal times.
        val compiledIntents = value.intents.sortedWith(compareBy({ it.createdAtMillis }, { it.intentSha256 }))
        requireUnique(compiledIntents) { it.intentSha256 }
        // Every intent must own at least one event, and no event may name an intent that is absent
        // from the backup.
        require(eventsByIntent.keys == compiledIntents.map { it.intentSha256 }.toSet())
        compiledIntents.forEach { compiled ->
            require(compiled.walletRootId == root)
            require(compiled.network == network)
            require(PaymentLedgerCanonical.isHash(compiled.intentSha256))
            require(PaymentLedgerCanonical.isHash(compiled.economicGroupId))
            require(compiled.direction in PaymentLedgerDirection.entries.map { it.persistedValue })
            // A null expected amount is allowed. Otherwise the amount must be positive.
            require(compiled.expectedAmountSompi == null || compiled.expectedAmountSompi > 0L)
            require(compiled.createdAtMillis > 0L)

            val owned = requireNotNull(eventsByIntent[compiled.intentSha256])
            // An intent holds between 1 and 256 output rows.
            require(owned.size in 1..256)
            val first = owned.first()
            owned.forEach { row ->
                require(row.walletRootId == root)
                require(row.intentSha256 == first.intentSha256)
                require(row.paymentRequestId == first.paymentRequestId)
                require(row.network.persistedName() == network)
                require(row.intentClass == first.intentClass)
                require(row.origin == first.origin)
                require(row.metadataConfidence == first.metadataConfidence)
                require(row.evidenceKind == first.evidenceKind && row.evidenceSha256 == first.evidenceSha256)
                require(row.occurredAtMillis == first.occurredAtMillis)
                require(row.direction.persistedValue == compiled.direction)
                require(row.classification == first.classification)
                require(row.asset == first.asset)
                // The expected amount, economic group and creation time are checked against the
                // intent itself. The other shared fields are checked against the first row.
                require(row.expectedAmountSompi == compiled.expectedAmountSompi)
                require(row.economicGroupId == compiled.economicGroupId)
                require(row.relationship == first.relationship && row.relatedEventId == first.relatedEventId)
                require(row.counterpartyLabel == first.counterpartyLabel)
                require(row.counterpartyAddress == first.counterpartyAddress)
                require(row.sourceAddress == first.sourceAddress)
                require(row.memo == first.memo)
                require(row.createdAtMillis == compiled.createdAtMillis)
            }
            owned.forEach { require(it.outputIndex != null) }
            // Output indexes are non-null and distinct within one intent.
            require(owned.map { it.outputIndex }.toSet().size == owned.size)
            require(owned == owned.sortedWith(compareBy<PaymentLedgerEvent>({ it.outputIndex ?: -1 }, { it.eventId })))
            // Only the first output row may carry the network fee.
            owned.drop(1).forEach { require(it.paymentNetworkFeeSompi == null) }
            require(compiled.eventCount == owned.size)
            val total = checkedSum(owned.map { it.amountSompi })
            require(compiled.totalAmountSompi == total)
            // Settlement is derived from the summed amounts and the expected amount, and every row
            // must carry that same value.
            val settlement = ledgerSettlement(total, first.expectedAmountSompi)
            require(owned.all { it.settlement == settlement })
            require(first.intentSha256 == compiled.intentSha256)
            // The intent hash is recomputed from the event rows. Any field altered in an event or
            // in the intent then fails this comparison.
            require(PaymentLedgerCanonical.intentSha256(PaymentLedgerIntent(
                walletRootId = root,
                network = first.network,
                intentClass = first.intentClass,
                origin = first.origin,
                metadataConfidence = first.metadataConfidence,
                evidenceKind = first.evidenceKind,
                evidenceSha256 = first.evidenceSha256,
                direction = first.direction,
                classification = first.classification,
                outputs = owned.map {
                    PaymentLedgerIntentOutput(
                        requireNotNull(it.outputIndex),
                        it.amountSompi,
                        when (it.direction) {
                            // Incoming and own-transfer outputs are counted as wallet-owned, and
                            // outgoing outputs as external.
                            PaymentLedgerDirection.Incoming,
                            PaymentLedgerDirection.OwnTransfer,
                            -> PaymentLedgerOutputOwnership.WalletOwned
                            PaymentLedgerDirection.Outgoing -> PaymentLedgerOutputOwnership.External
                        },
                    )
                },
                paymentNetworkFeeSompi = first.paymentNetworkFeeSompi,
                expectedAmountSompi = first.expectedAmountSompi,
                economicGroupId = first.economicGroupId,
                paymentRequestId = first.paymentRequestId,
                relationship = first.relationship,
                relatedEventId = first.relatedEventId,
                counterpartyLabel = first.counterpartyLabel,
                counterpartyAddress = first.counterpartyAddress,
                sourceAddress = first.sourceAddress,
                memo = first.memo,
                occurredAtMillis = first.occurredAtMillis,
                createdAtMillis = first.createdAtMillis,
            )) == compiled.intentSha256)
        }
        intentsByGroup@ run {
            val intentsByGroup = compiledIntents.groupBy { it.economicGroupId }
            // Intents that share an economic group must agree on wallet, network, direction and
            // expected amount.
            intentsByGroup.forEach { (_, rows) ->
                val first = rows.first()
                rows.forEach {
                    require(it.walletRootId == first.walletRootId && it.network == first.network)
                    require(it.direction == first.direction && it.expectedAmountSompi == first.expectedAmountSompi)
                }
                checkedSum(rows.flatMap { eventsByIntent.getValue(it.intentSha256) }.map { it.amountSompi })
            }
        }
        val revisions = value.revisions.sortedWith(compareBy({ it.eventId }, { it.revision }))
        // A revision number may appear only once per event, and a revision ID only once in the
        // whole backup.
        requireUnique(revisions) { "${it.eventId}:${it.revision}" }
        requireUnique(revisions) { it.revisionId }
        val revisionsByEvent = revisions.groupBy { it.eventId }
        revisionsByEvent.keys.forEach { eventId ->
            require(events.any { it.eventId == eventId })
        }
        val bindings = value.transactionBindings.sortedWith(compareBy({ it.eventId }, { it.txId }, { it.role.ordinal }))
        // An event can be bound to a transaction only once, whatever the role.
        requireUnique(bindings) { "${it.eventId}:${it.txId}" }
        val bindingsByEvent = bindings.groupBy { it.eventId }
        bindingsByEvent.keys.forEach { eventId ->
            require(events.any { it.eventId == eventId })
        }
        events.forEach { event ->
            val history = validateLedgerRevisionHistory(event, revisionsByEvent[event.eventId].orEmpty())
            val persistedBindings = bindingsByEvent[event.eventId].orEmpty().map(::ledgerBinding)
            // Stored bindings must equal, in order, the bindings derived from the event's revision
            // history. Both lists follow the sort by event, transaction and role.
            require(persistedBindings == expectedLedgerBindings(root, event.eventId, history))
        }
        // The result always has schema version 1 and contains the sorted, validated lists.
        return WalletV2PaymentLedgerBackup(
            schemaVersion = 1,
            walletRootId = root,
            network = network,
            intents = compiledIntents,
            events = events.map(::ledgerEventEntity),
            transactionBindings = bindings,
            revisions = revisions,
        )
    }
}
