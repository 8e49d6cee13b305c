/*
 * Stores classified payment ledger events through a Room DAO, along with each event's revision
 * history and transaction bindings, and checks every read against rules rebuilt from the stored
 * rows. Inserts and reconciliations run inside database transactions: rows are written, then the
 * affected intent, group, revision history and bindings are validated again, and any mismatch
 * throws a PaymentLedgerStoreException. Reads go through validatedRoot or validatedIntent. These
 * recompute each intent record from its events and replay each event's revisions to derive its
 * expected state and bindings, then compare the results with what is stored. Each public entry
 * point runs inside storeCall, which turns unexpected storage errors into store failures.
 */
package com.alnemex.android.wallet.ledger

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import com.alnemex.android.wallet.KaspaNetwork
import java.util.Locale
import java.util.concurrent.CancellationException
import com.alnemex.android.wallet.ledger.fetchAcceptedEconomicEventsForExport as fetchAcceptedEconomicEventsForExportPage

/**
 * All operations share one database and its DAO. Public methods wrap their work in storeCall, so
 * callers see only cancellation, ledger exceptions or PaymentLedgerStoreException.
 */
class PaymentLedgerStore(internal val database: PaymentLedgerDatabase) {
    /**
     * Obtained once at construction; every query and write in this class goes through this one DAO
     * instance.
     */
    internal val dao = database.ledgerDao()

    /**
     * Inserts the events of one intent as a unit and returns them as read back from storage, in
     * output-index order.
     */
    suspend fun insertClassifiedEvents(events: List<PaymentLedgerEvent>): List<PaymentLedgerEvent> =
        storeCall {
            // The input is sorted by outputIndex and then eventId, and reduced to an intent record
            // before the transaction opens, so malformed input fails with InvalidRequest without
            // touching storage.
            val insert = events.classifiedInsert()
            database.withTransaction {
                // An intent already stored under this root and hash is rejected rather than
                // merged, so a repeated insert of the same batch fails with InvalidRequest and the
                // transaction rolls back.
                if (dao.intent(insert.intent.walletRootId, insert.intent.intentSha256) != null) {
                    storeFail(PaymentLedgerStoreFailure.InvalidRequest)
                }
                dao.insertIntent(insert.intent)
                // Each event is looked up before its insert, so a duplicate event id anywhere in
                // this root fails as InvalidRequest instead of surfacing as a constraint error,
                // which storeCall would report as InvalidState.
                for (event in insert.events) {
                    if (dao.event(event.walletRootId, event.eventId) != null) {
                        storeFail(PaymentLedgerStoreFailure.InvalidRequest)
                    }
                    dao.insertEvents(listOf(event.toEntity()))
                }
                // Reads the new intent back through full validation, so stored rows that differ
                // from the input fail the whole transaction.
                val stored = validatedIntent(insert.intent.walletRootId, insert.intent.intentSha256)
                // The new intent must agree with every other intent of its economic group on root,
                // network, direction and expected amount, and the events of the whole group must
                // sum without overflow.
                validateGroup(
                    dao.intentsForRoot(insert.intent.walletRootId)
                        .filter { it.economicGroupId == insert.intent.economicGroupId },
                    dao.eventsForRoot(insert.intent.walletRootId).map { it.toDomain() }
                        .filter { it.economicGroupId == insert.intent.economicGroupId }
                )
                // Each inserted event is replaced by its stored copy, keeping the sorted order. If
                // a copy is missing, first throws NoSuchElementException, which storeCall reports
                // as LocalStorage.
                insert.events.map { inserted ->
                    stored.first { it.eventId == inserted.eventId }
                }
            }
        }

    /**
     * Applies a chain update to one event under optimistic concurrency. expectedRevision must
     * match the stored revision, the event row is changed by compare-and-set, one revision row is
     * appended, and the event's bindings are made to match the extended history. When the
     * reconciler yields no revision, its result is returned and nothing is written.
     */
    suspend fun reconcile(
        walletRootId: String,
        eventId: String,
        expectedRevision: Int,
        update: PaymentLedgerChainUpdate,
    ): PaymentLedgerMutation = storeCall {
        // Id format and a non-negative expectedRevision are checked before the transaction opens,
        // so malformed arguments fail as InvalidRequest.
        requireRootAndEvent(walletRootId, eventId)
        if (expectedRevision < 0) storeFail(PaymentLedgerStoreFailure.InvalidRequest)
        database.withTransaction {
            // The event, its intent, its revision history and its bindings are all validated
            // before any write. firstHistory and firstBindings are reused below as the starting
            // point for the new state.
            val current = dao.event(walletRootId, eventId)?.toDomain() ?: storeFail(PaymentLedgerStoreFailure.NotFound)
            validatedIntent(walletRootId, current.intentSha256)
            val firstHistory = validateRevisionHistory(current, dao.revisionsForEvent(walletRootId, eventId))
            val firstBindings = validateBindings(
                current, firstHistory, dao.bindingsForEvent(walletRootId, eventId)
            )
            if (current.revision != expectedRevision) {
                // A stale revision is accepted only when the update would leave the event unchanged.
                val result = runCatching {
                    PaymentLedgerReconciler.apply(walletRootId, current, update)
                }.getOrNull()
                // For example, expectedRevision 2 against stored revision 3 passes only if the
                // reconciler, given the current event, returns that same event and no revision. A
                // reconciler exception on this path is swallowed and also counts as a conflict.
                if (result == null || result.revision != null || result.event != current) {
                    storeFail(PaymentLedgerStoreFailure.StorageConflict)
                }
                return@withTransaction result
            }

            // On the matching-revision path a reconciler exception is not caught here and
            // propagates through storeCall.
            val result = PaymentLedgerReconciler.apply(walletRootId, current, update)
            val revision = result.revision ?: return@withTransaction result
            val updated = result.event
            // The write lands only if the row still carries expectedRevision. Any row count other
            // than one fails as StorageConflict.
            val changed = dao.compareAndSetEvent(
                walletRootId = walletRootId,
                eventId = eventId,
                expectedRevision = expectedRevision,
                txId = updated.txId,
                chainAcceptedAtMillis = updated.chainAcceptedAtMillis,
                status = updated.status.persistedValue,
                replacedByTxId = updated.replacedByTxId,
                newRevision = updated.revision,
                updatedAtMillis = updated.updatedAtMillis,
            )
            if (changed != 1) storeFail(PaymentLedgerStoreFailure.StorageConflict)
            // Appending the revision keeps the stored history length equal to the event's new
            // revision number, which validateRevisionHistory checks below.
            dao.insertRevision(revision.toEntity())

            // The expected bindings are rebuilt by replaying the old history plus the new
            // revision, and the stored rows are then inserted or updated to match.
            val expectedBindings = expectedBindings(walletRootId, eventId, firstHistory + revision)
            synchronizeBindings(firstBindings, expectedBindings)

            // Reads everything back and validates it again. The stored event must equal the
            // reconciler's output field for field, or InvalidState rolls the transaction back.
            val persisted = dao.event(walletRootId, eventId)?.toDomain()
                ?: storeFail(PaymentLedgerStoreFailure.InvalidState)
            val persistedHistory = validateRevisionHistory(persisted, dao.revisionsForEvent(walletRootId, eventId))
            validateBindings(persisted, persistedHistory, dao.bindingsForEvent(walletRootId, eventId))
            if (persisted != updated) storeFail(PaymentLedgerStoreFailure.InvalidState)
            PaymentLedgerMutation(persisted, revision)
        }
    }

    /**
     * Returns a root's events only after the whole root passes validatedRoot. A root with no rows
     * validates as empty and yields an empty list.
     */
    suspend fun fetchEvents(walletRootId: String): List<PaymentLedgerEvent> = storeCall {
        validatedRoot(walletRootId).events
    }

    /**
     * Unlike the fetch methods, this only asks the DAO whether rows exist and runs no validation.
     */
    suspend fun hasRootRows(walletRootId: String): Boolean = storeCall {
        dao.rootHasRows(walletRootId)
    }

    /**
     * Reads the raw snapshot, validates the root, then reads the snapshot again. If the two reads
     * differ, the rows changed in between, and the call fails with InvalidState rather than
     * returning rows the validation did not cover.
     */
    internal suspend fun backupSnapshot(walletRootId: String): PaymentLedgerBackupSnapshot = storeCall {
        val snapshot = rawBackupSnapshot(walletRootId)
        validatedRoot(walletRootId)
        if (snapshot != rawBackupSnapshot(walletRootId)) {
            storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
        snapshot
    }

    /**
     * Delegates to replaceBackupSnapshotTransaction inside storeCall and drops its result.
     */
    internal suspend fun replaceBackupSnapshot(snapshot: PaymentLedgerBackupSnapshot) {
        storeCall { replaceBackupSnapshotTransaction(snapshot) }
    }

    /**
     * Pages through accepted events for export by calling the aliased function with the same
     * arguments. The alias is needed because, inside this class, the unaliased name resolves to
     * this member itself.
     */
    suspend fun fetchAcceptedEconomicEventsForExport(
        walletRootId: String,
        network: KaspaNetwork,
        periodStartMillis: Long,
        periodEndExclusiveMillis: Long,
        exportedAtMillis: Long,
        limit: Int,
        after: PaymentLedgerExportPageCursor? = null
    ): List<PaymentLedgerEvent> = storeCall {
        fetchAcceptedEconomicEventsForExportPage(
            walletRootId, network, periodStartMillis, periodEndExclusiveMillis, exportedAtMillis, limit, after,
        )
    }

    /**
     * With no eventId, returns every revision of the validated root, ordered by eventId and then
     * revision number. With an eventId, only that event's intent is validated and its revisions
     * come back in DAO order.
     */
    suspend fun fetchRevisions(walletRootId: String, eventId: String? = null): List<PaymentLedgerRevision> =
        storeCall {
            validatedRoot(walletRootId)
            if (eventId == null) {
                dao.revisionsForRoot(walletRootId).map { it.toDomain() }
                    .sortedWith(compareBy<PaymentLedgerRevision> { it.eventId }.thenBy { it.revision })
            } else {
                // An event id not stored under this root fails as NotFound before any intent
                // validation.
                validatedIntent(walletRootId, dao.event(walletRootId, eventId)?.intentSha256
                        ?: storeFail(PaymentLedgerStoreFailure.NotFound))
                dao.revisionsForEvent(walletRootId, eventId).map { it.toDomain() }
            }
        }

    /**
     * Each binding entity is decoded against its owning event. With no eventId, results follow the
     * order of root.events, and within each event the DAO's order.
     */
    suspend fun fetchBindings(walletRootId: String, eventId: String? = null): List<PaymentLedgerTransactionBinding> =
        storeCall {
            val root = validatedRoot(walletRootId)
            if (eventId == null) {
                root.events.flatMap { event ->
                    dao.bindingsForEvent(walletRootId, event.eventId).map { it.toDomain(event) }
                }
            } else {
                val event = dao.event(walletRootId, eventId)?.toDomain()
                    ?: storeFail(PaymentLedgerStoreFailure.NotFound)
                validatedIntent(walletRootId, event.intentSha256)
                dao.bindingsForEvent(walletRootId, eventId).map { it.toDomain(event) }
            }
        }

    /**
     * Delegates to DeriveGroupSettlementAction with this store; only storeCall's error mapping is
     * added here.
     */
    suspend fun deriveGroupSettlement(walletRootId: String, economicGroupId: String): PaymentLedgerGroupSettlement =
        storeCall { DeriveGroupSettlementAction(this, walletRootId, economicGroupId)() }

    /**
     * Delegates to ClearRootAction with this store, with errors mapped by storeCall.
     */
    suspend fun clearRoot(walletRootId: String) {
        storeCall { ClearRootAction(this, walletRootId)() }
    }

    /**
     * Checks every row of a root for consistency and returns its intents and events. Intents and
     * events must both be present or both be absent. Each intent must equal the record recomputed
     * from its events, and each economic group must be uniform. Every revision and binding must
     * belong to a stored event, and each event's history must replay cleanly against its bindings.
     * Any breach fails as InvalidState.
     */
    internal suspend fun validatedRoot(walletRootId: String): ValidatedRoot {
        val intents = dao.intentsForRoot(walletRootId)
        val events = dao.eventsForRoot(walletRootId).map { it.toDomain() }
        if (intents.isEmpty() != events.isEmpty()) storeFail(PaymentLedgerStoreFailure.InvalidState)
        val eventsByIntent = events.groupBy { it.intentSha256 }
        // An intent with no events, or an event whose intent row is missing, makes these two key
        // sets differ.
        if (eventsByIntent.keys != intents.map { it.intentSha256 }.toSet()) {
            storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
        for (intent in intents) {
            validateIntentRecord(intent, eventsByIntent[intent.intentSha256].orEmpty())
        }
        // Groups are formed from intents, and events are gathered by group id across all of that
        // group's intents before validateGroup compares them with the first intent.
        val intentsByGroup = intents.groupBy { it.economicGroupId }
        for ((groupId, groupIntents) in intentsByGroup) {
            validateGroup(groupIntents, events.filter { it.economicGroupId == groupId })
        }
        // Revisions stay in DAO order within each event; validateRevisionHistory requires that
        // order to run 1, 2, 3 and so on.
        val revisions = dao.revisionsForRoot(walletRootId).groupBy { it.eventId }
        val bindings = dao.bindingsForRoot(walletRootId).groupBy { it.eventId }
        // Every revision and binding must belong to a stored event of this root.
        if ((revisions.keys + bindings.keys).any { eventId -> events.none { it.eventId == eventId } }) {
            storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
        for (event in events) {
            // The decoded revisions from the replay feed validateBindings, so the bindings are
            // checked against the same history that was just validated.
            val domainRevisions = validateRevisionHistory(event, revisions[event.eventId].orEmpty())
            validateBindings(event, domainRevisions, bindings[event.eventId].orEmpty())
        }
        return ValidatedRoot(intents, events)
    }

    /**
     * Reads all four tables for the root without validation and normalizes their order, so two
     * snapshots of the same rows compare equal whatever order the DAO returned.
     */
    internal suspend fun rawBackupSnapshot(walletRootId: String) = PaymentLedgerBackupSnapshot(
        walletRootId = walletRootId,
        intents = dao.intentsForRoot(walletRootId),
        events = dao.eventsForRoot(walletRootId),
        transactionBindings = dao.bindingsForRoot(walletRootId),
        revisions = dao.revisionsForRoot(walletRootId)
    ).normalized()

    /**
     * Fails with InvalidRequest if any intent, event, binding or revision names a different root
     * than the snapshot. Only scope is checked here, not row content.
     */
    internal fun requireSnapshotScope(snapshot: PaymentLedgerBackupSnapshot) {
        val root = snapshot.walletRootId
        if (snapshot.intents.any { it.walletRootId != root } || snapshot.events.any { it.walletRootId != root } ||
            snapshot.transactionBindings.any { it.walletRootId != root } ||
            snapshot.revisions.any { it.walletRootId != root }
        ) {
            storeFail(PaymentLedgerStoreFailure.InvalidRequest)
        }
    }

    /**
     * Validates one intent with its events, revision histories and bindings, and returns those
     * events in DAO order. A missing intent row fails as InvalidState, not NotFound.
     */
    internal suspend fun validatedIntent(walletRootId: String, intentSha256: String): List<PaymentLedgerEvent> {
        val intent = dao.intent(walletRootId, intentSha256)
            ?: storeFail(PaymentLedgerStoreFailure.InvalidState)
        val events = dao.eventsForIntent(walletRootId, intentSha256).map { it.toDomain() }
        validateIntentRecord(intent, events)
        for (event in events) {
            // Each event's bindings are compared with those replayed from its own validated
            // revisions.
            val revisions = validateRevisionHistory(event, dao.revisionsForEvent(walletRootId, event.eventId))
            validateBindings(event, revisions, dao.bindingsForEvent(walletRootId, event.eventId))
        }
        return events
    }

    /**
     * Recomputes the intent record from its events under the stored-state rules and requires it to
     * equal the stored entity field for field, including eventCount and totalAmountSompi. An
     * intent with no events fails, because intentRecord rejects an empty list.
     */
    private fun validateIntentRecord(
        intent: PaymentLedgerIntentEntity,
        events: List<PaymentLedgerEvent>
    ) {
        if (intent != events.intentRecord(requireInitialState = false)) {
            storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
    }

    /**
     * Requires a group to have at least one intent and one event. Every intent and event must
     * match the first intent on root, group id, network, direction and expected amount. Events are
     * compared through their persisted network and direction strings, because intents hold those
     * forms.
     */
    internal fun validateGroup(
        intents: List<PaymentLedgerIntentEntity>,
        events: List<PaymentLedgerEvent>
    ) {
        if (intents.isEmpty() || events.isEmpty()) storeFail(PaymentLedgerStoreFailure.InvalidState)
        val first = intents.first()
        if (intents.any { intent ->
                intent.walletRootId != first.walletRootId || intent.economicGroupId != first.economicGroupId ||
                        intent.network != first.network || intent.direction != first.direction ||
                        intent.expectedAmountSompi != first.expectedAmountSompi
            } ||
            events.any { event ->
                event.walletRootId != first.walletRootId || event.economicGroupId != first.economicGroupId ||
                        event.network.persistedNetwork() != first.network ||
                        event.direction.persistedValue != first.direction ||
                        event.expectedAmountSompi != first.expectedAmountSompi
            }
        ) storeFail(PaymentLedgerStoreFailure.InvalidState)
        // Only checks that the group total does not overflow.
        checkedSum(events.map { it.amountSompi })
    }

    /**
     * Pairs the intent record derived from a batch with the batch in its canonical order; built
     * only by classifiedInsert.
     */
    private data class ClassifiedInsert(
        val intent: PaymentLedgerIntentEntity,
        val events: List<PaymentLedgerEvent>
    )

    /**
     * Sorting first lets callers pass events in any order; intentRecord itself demands exactly
     * this order.
     */
    private fun List<PaymentLedgerEvent>.classifiedInsert(): ClassifiedInsert {
        val ordered = sortedWith(compareBy<PaymentLedgerEvent> { it.outputIndex }.thenBy { it.eventId })
        return ClassifiedInsert(ordered.intentRecord(requireInitialState = true), ordered)
    }

    /**
     * Derives the single intent row for a list of events and fails if they do not form one valid
     * intent. requireInitialState chooses the failure kind: InvalidRequest for new input,
     * InvalidState for stored rows. It also decides whether each event must still be in its fresh
     * pending form.
     */
    private fun List<PaymentLedgerEvent>.intentRecord(requireInitialState: Boolean): PaymentLedgerIntentEntity {
        fun invalid(): Nothing = storeFail(
            if (requireInitialState) PaymentLedgerStoreFailure.InvalidRequest
            else PaymentLedgerStoreFailure.InvalidState
        )
        // An intent holds between 1 and 256 events, and each event must pass its own isValid
        // check.
        if (isEmpty() || size > 256 || any { event -> !event.isValid() }) {
            invalid()
        }
        val first = first()
        // Every intent-level field must be identical across the events. The fields left out here,
        // such as eventId, outputIndex, amountSompi, paymentNetworkFeeSompi, settlement and the
        // chain-state fields, may differ.
        if (any { event ->
                event.walletRootId != first.walletRootId || event.intentSha256 != first.intentSha256 ||
                        event.paymentRequestId != first.paymentRequestId || event.network != first.network ||
                        event.intentClass != first.intentClass || event.origin != first.origin ||
                        event.metadataConfidence != first.metadataConfidence || event.evidenceKind != first.evidenceKind ||
                        event.evidenceSha256 != first.evidenceSha256 || event.occurredAtMillis != first.occurredAtMillis ||
                        event.direction != first.direction || event.classification != first.classification ||
                        event.asset != first.asset || event.expectedAmountSompi != first.expectedAmountSompi ||
                        event.economicGroupId != first.economicGroupId || event.relationship != first.relationship ||
                        event.relatedEventId != first.relatedEventId || event.counterpartyLabel != first.counterpartyLabel ||
                        event.counterpartyAddress != first.counterpartyAddress || event.sourceAddress != first.sourceAddress ||
                        event.memo != first.memo || event.createdAtMillis != first.createdAtMillis
            }
        ) invalid()
        // Event ids must be unique, every event needs an output index, and output indexes must be
        // unique.
        if (map { it.eventId }.toSet().size != size ||
            any { it.outputIndex == null } ||
            map { it.outputIndex }.toSet().size != size
        ) invalid()
        // The list must already be sorted by outputIndex and then eventId, so callers that
        // validate stored rows must supply them in that order.
        if (this != sortedWith(compareBy<PaymentLedgerEvent> { it.outputIndex }.thenBy { it.eventId })) invalid()
        // Only the first event of an intent may carry the network fee.
        if (drop(1).any { event -> event.paymentNetworkFeeSompi != null }) invalid()
        // For a new insert, each event must equal its initialState: no tx, Pending, revision 0,
        // and updatedAtMillis equal to createdAtMillis.
        if (requireInitialState && any { event -> event != event.initialState() }) invalid()
        val sum = checkedSum(map { it.amountSompi })
        // Each event carries the settlement of the whole intent. With expected 100, amounts 60 and
        // 30 sum to 90, so every event must say Partial. Amounts 60 and 40 give Settled, 60 and 50
        // give Overpaid, and a null expected amount gives NotApplicable.
        if (any { event -> event.settlement != settlement(sum, first.expectedAmountSompi) }) invalid()
        // eventCount and totalAmountSompi record the event count and total used by the
        // comparison in validateIntentRecord.
        return PaymentLedgerIntentEntity(
            walletRootId = first.walletRootId,
            intentSha256 = first.intentSha256,
            network = first.network.persistedNetwork(),
            direction = first.direction.persistedValue,
            expectedAmountSompi = first.expectedAmountSompi,
            economicGroupId = first.economicGroupId,
            eventCount = size,
            totalAmountSompi = sum,
            createdAtMillis = first.createdAtMillis
        )
    }

    /**
     * Replays an event's stored revisions from Pending with no tx, checks each step, and returns
     * the decoded revisions. Each revision must be numbered index + 1, start from the previous
     * step's status and tx, and not move back in time. It must also carry the revisionId computed
     * for it and make a transition allowed by its reason. At the end the event's chain-state
     * fields must equal the replayed values.
     */
    internal fun validateRevisionHistory(
        event: PaymentLedgerEvent,
        entities: List<PaymentLedgerRevisionEntity>
    ): List<PaymentLedgerRevision> {
        var previousStatus = PaymentLedgerStatus.Pending
        var previousTxId: String? = null
        var previousReplacement: String? = null
        var previousChainAccepted: Long? = null
        // With no revisions, the event must be revision 0 and Pending with no tx, and its
        // updatedAtMillis must equal createdAtMillis.
        var previousChangedAt = event.createdAtMillis
        val revisions = entities.mapIndexed { index, entity ->
            val revision = entity.toDomain()
            if (revision.walletRootId != event.walletRootId || revision.eventId != event.eventId ||
                revision.revision != index + 1 ||
                revision.previousStatus != previousStatus ||
                revision.previousTxId != previousTxId ||
                revision.changedAtMillis < previousChangedAt
            ) storeFail(PaymentLedgerStoreFailure.InvalidState)
            // The id is recomputed for the event as it stood after this revision, so only txId,
            // status and revision are swapped in; every other field comes from the current event.
            val historical = event.copy(
                txId = revision.newTxId,
                status = revision.newStatus,
                revision = revision.revision
            )
            val canonical = PaymentLedgerCanonical.revision(
                event = historical,
                reason = revision.reason,
                previousStatus = revision.previousStatus,
                previousTxId = revision.previousTxId,
                replacementTxId = revision.replacementTxId,
                changedAtMillis = revision.changedAtMillis
            )
            if (revision.revisionId != canonical.revisionId) {
                storeFail(PaymentLedgerStoreFailure.InvalidState)
            }
            // Allowed transitions: Pending binds a first tx; Pending becomes Accepted on the bound
            // tx or on a first tx; Accepted and Reorged alternate on the same tx; Pending,
            // Accepted or Reorged become Replaced, naming a different replacement; Replaced
            // becomes Accepted only on that replacement.
            when (revision.reason) {
                PaymentLedgerRevisionReason.PendingTransactionBound -> {
                    if (previousStatus != PaymentLedgerStatus.Pending || previousTxId != null ||
                        revision.newStatus != PaymentLedgerStatus.Pending ||
                        revision.newTxId == null || revision.replacementTxId != null
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                }

                PaymentLedgerRevisionReason.ChainAccepted -> {
                    if (previousStatus != PaymentLedgerStatus.Pending ||
                        revision.newStatus != PaymentLedgerStatus.Accepted ||
                        revision.newTxId == null ||
                        previousTxId != null && previousTxId != revision.newTxId ||
                        revision.replacementTxId != null
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                    // Only acceptances set chainAcceptedAtMillis. A later reorg keeps the earlier
                    // acceptance time, and the next acceptance overwrites it.
                    previousChainAccepted = revision.changedAtMillis
                }

                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    if (previousStatus != PaymentLedgerStatus.Reorged ||
                        revision.newStatus != PaymentLedgerStatus.Accepted || previousTxId == null ||
                        revision.newTxId != previousTxId || revision.replacementTxId != null
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                    previousChainAccepted = revision.changedAtMillis
                }

                PaymentLedgerRevisionReason.ChainReorged -> {
                    if (previousStatus != PaymentLedgerStatus.Accepted ||
                        revision.newStatus != PaymentLedgerStatus.Reorged || previousTxId == null ||
                        revision.newTxId != previousTxId || revision.replacementTxId != null
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                }

                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    if (previousStatus !in setOf(
                            PaymentLedgerStatus.Pending,
                            PaymentLedgerStatus.Accepted,
                            PaymentLedgerStatus.Reorged
                        ) || revision.newStatus != PaymentLedgerStatus.Replaced ||
                        previousTxId == null || revision.newTxId != previousTxId ||
                        revision.replacementTxId == null || revision.replacementTxId == previousTxId
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                    // Kept until ReplacementAccepted clears it, so an event that ends in Replaced
                    // must store this same replacedByTxId.
                    previousReplacement = revision.replacementTxId
                }

                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    // Both newTxId and replacementTxId must name the pending replacement. Because
                    // previousTxId takes newTxId below, the replacement becomes the event's txId.
                    if (previousStatus != PaymentLedgerStatus.Replaced ||
                        revision.newStatus != PaymentLedgerStatus.Accepted || previousTxId == null ||
                        previousReplacement == null || revision.newTxId != previousReplacement ||
                        revision.replacementTxId != previousReplacement
                    ) storeFail(PaymentLedgerStoreFailure.InvalidState)
                    previousChainAccepted = revision.changedAtMillis
                    previousReplacement = null
                }
            }
            // Carries this step's outcome into the next step's checks and into the final
            // comparison with the event.
            previousStatus = revision.newStatus
            previousTxId = revision.newTxId
            previousChangedAt = revision.changedAtMillis
            revision
        }
        if (event.revision != revisions.size || event.status != previousStatus ||
            event.txId != previousTxId || event.replacedByTxId != previousReplacement ||
            event.chainAcceptedAtMillis != previousChainAccepted ||
            event.updatedAtMillis != previousChangedAt
        ) storeFail(PaymentLedgerStoreFailure.InvalidState)
        return revisions
    }

    /**
     * Decodes the stored bindings against their event and requires them to equal, in order and
     * field for field, the list that expectedBindings replays from the validated revisions.
     */
    internal fun validateBindings(
        event: PaymentLedgerEvent,
        revisions: List<PaymentLedgerRevision>,
        entities: List<PaymentLedgerTransactionBindingEntity>
    ): List<PaymentLedgerTransactionBinding> {
        val actual = entities.map { entity -> entity.toDomain(event) }
        val expected = expectedBindings(event.walletRootId, event.eventId, revisions)
        if (actual != expected) storeFail(PaymentLedgerStoreFailure.InvalidState)
        return actual
    }

    /**
     * Rebuilds an event's bindings by replaying its revisions, keyed by txId. For example,
     * PendingTransactionBound(A), then TransactionReplaced(A to B), then ReplacementAccepted(B)
     * leaves A Replaced by B, and B Accepted with replacesTxId A and acceptance at the third
     * revision's time.
     */
    private fun expectedBindings(
        walletRootId: String,
        eventId: String,
        revisions: List<PaymentLedgerRevision>
    ): List<PaymentLedgerTransactionBinding> {
        // A linked map keeps one binding per txId; the final order comes from the sort at the end.
        val bindings = linkedMapOf<String, PaymentLedgerTransactionBinding>()
        fun insert(binding: PaymentLedgerTransactionBinding) {
            // put returns the previous value, so a tx already bound to this event fails as
            // InvalidState.
            if (bindings.put(binding.txId, binding) != null) storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
        for (revision in revisions) {
            when (revision.reason) {
                PaymentLedgerRevisionReason.PendingTransactionBound -> insert(
                    PaymentLedgerTransactionBinding(
                        walletRootId = walletRootId,
                        eventId = eventId,
                        txId = requireNotNull(revision.newTxId),
                        status = PaymentLedgerStatus.Pending,
                        replacesTxId = null,
                        replacedByTxId = null,
                        observedAtMillis = revision.changedAtMillis,
                        acceptedAtMillis = null
                    )
                )

                // Acceptance may come with no prior binding when the event was Pending without a
                // tx. In that case the binding is created with both its observed and accepted
                // times set to the acceptance time.
                PaymentLedgerRevisionReason.ChainAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    bindings[txId] = bindings[txId]?.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis
                    ) ?: PaymentLedgerTransactionBinding(
                        walletRootId = walletRootId,
                        eventId = eventId,
                        txId = txId,
                        status = PaymentLedgerStatus.Accepted,
                        replacesTxId = null,
                        replacedByTxId = null,
                        observedAtMillis = revision.changedAtMillis,
                        acceptedAtMillis = revision.changedAtMillis
                    )
                }

                // Reacceptance refreshes acceptedAtMillis on the existing binding and fails as
                // InvalidState if the tx was never bound.
                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = bindings[txId]?.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis
                    ) ?: storeFail(PaymentLedgerStoreFailure.InvalidState)
                    bindings[txId] = existing
                }

                PaymentLedgerRevisionReason.ChainReorged -> {
                    val txId = requireNotNull(revision.newTxId)
                    bindings[txId] = (bindings[txId] ?: storeFail(PaymentLedgerStoreFailure.InvalidState))
                        .copy(status = PaymentLedgerStatus.Reorged)
                }

                // In a replacement revision, newTxId is the original tx. The original is marked
                // Replaced, and the replacement starts Pending, pointing back at it.
                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    val original = requireNotNull(revision.newTxId)
                    val replacement = requireNotNull(revision.replacementTxId)
                    bindings[original] = (bindings[original] ?: storeFail(PaymentLedgerStoreFailure.InvalidState))
                        .copy(
                            status = PaymentLedgerStatus.Replaced,
                            replacedByTxId = replacement
                        )
                    insert(
                        PaymentLedgerTransactionBinding(
                            walletRootId = walletRootId,
                            eventId = eventId,
                            txId = replacement,
                            status = PaymentLedgerStatus.Pending,
                            replacesTxId = original,
                            replacedByTxId = null,
                            observedAtMillis = revision.changedAtMillis,
                            acceptedAtMillis = null
                        )
                    )
                }

                // Only the replacement's binding changes; the original keeps status Replaced and
                // its replacedByTxId.
                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = bindings[txId]?.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis
                    ) ?: storeFail(PaymentLedgerStoreFailure.InvalidState)
                    bindings[txId] = existing
                }
            }
        }
        // Stored bindings are compared to this list with equality, so they must come back in this
        // order: observedAtMillis, then txId.
        return bindings.values.sortedWith(
            compareBy<PaymentLedgerTransactionBinding> { it.observedAtMillis }.thenBy { it.txId }
        )
    }

    /**
     * Makes stored bindings match the expected list within the caller's transaction: new txIds are
     * inserted, changed ones are updated, and equal ones are left alone. No binding is deleted
     * here, so a stored txId missing from the expected list fails as InvalidState.
     */
    private suspend fun synchronizeBindings(
        current: List<PaymentLedgerTransactionBinding>,
        expected: List<PaymentLedgerTransactionBinding>
    ) {
        val currentByTxId = current.associateBy { it.txId }
        if (currentByTxId.keys.any { txId -> txId !in expected.map { binding -> binding.txId }.toSet() }) {
            storeFail(PaymentLedgerStoreFailure.InvalidState)
        }
        for (binding in expected) {
            val existing = currentByTxId[binding.txId]
            if (existing == null) {
                dao.insertBinding(binding.toEntity())
            } else if (existing != binding) {
                // An update that reports any row count other than one fails as StorageConflict.
                if (dao.updateBinding(binding.toEntity()) != 1) {
                    storeFail(PaymentLedgerStoreFailure.StorageConflict)
                }
            }
        }
    }

    // Maps unexpected storage errors to store failures; ledger errors and cancellation pass through.
    private suspend fun <T> storeCall(block: suspend () -> T): T = try {
        block()
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown first, so a cancelled coroutine is never reported as a storage
        // failure.
        throw cancellation
    } catch (storeException: PaymentLedgerStoreException) {
        throw storeException
    } catch (ledgerException: PaymentLedgerException) {
        throw ledgerException
    } catch (overflow: ArithmeticException) {
        // An ArithmeticException not already wrapped by checkedSum is reported as AmountOverflow.
        throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.AmountOverflow, overflow)
    } catch (throwable: Throwable) {
        // A constraint error anywhere in the cause chain maps to InvalidState; any other throwable
        // maps to LocalStorage.
        if (throwable.hasConstraintCause()) {
            throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.InvalidState, throwable)
        }
        throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.LocalStorage, throwable)
    }

    /**
     * Returned by validatedRoot once all checks pass; intents and events keep the DAO's order.
     */
    internal data class ValidatedRoot(
        val intents: List<PaymentLedgerIntentEntity>,
        val events: List<PaymentLedgerEvent>
    )
}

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
 * Enums are written as their persistedValue strings and the network as its lowercase name, while a
 * null relationship stays null.
 */
internal fun PaymentLedgerEvent.toEntity(): PaymentLedgerEventEntity =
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
 * Each stored string must decode to exactly one enum entry, and the decoded event must pass
 * isValid; otherwise the read fails as InvalidState.
 */
internal fun PaymentLedgerEventEntity.toDomain(): PaymentLedgerEvent =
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
 * Rejects rows before decoding if the root id or any hash is not in canonical form, or if the
 * revision number or change time is not positive.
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

/**
 * Copies the binding field for field, with status written as its persistedValue.
 */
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
 * Decodes a binding for the given event. Ids must match the event, and tx references must be
 * hashes that differ from txId. Timing must hold: observed no earlier than event creation, and
 * accepted no earlier than observed. Status rules apply: Pending has no acceptance time, Accepted
 * and Reorged have one, and Replaced holds exactly when replacedByTxId is set.
 */
internal fun PaymentLedgerTransactionBindingEntity.toDomain(
    event: PaymentLedgerEvent,
): PaymentLedgerTransactionBinding {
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
 * Checks only the root id's format; an unknown but well-formed root passes.
 */
internal fun requireRoot(walletRootId: String) {
    storeRequire(PaymentLedgerCanonical.isRootId(walletRootId)) {
        PaymentLedgerStoreFailure.InvalidRequest
    }
}

/**
 * Checks formats only; whether the event exists is checked later against storage.
 */
internal fun requireRootAndEvent(walletRootId: String, eventId: String) {
    requireRoot(walletRootId)
    storeRequire(PaymentLedgerCanonical.isHash(eventId)) {
        PaymentLedgerStoreFailure.InvalidRequest
    }
}

/**
 * Orders by occurredAtMillis, then by eventId string. With a cursor at 1000 and id "b", an event
 * at 1000 with id "c" is after it, one with id "a" is not, and any event at 1001 is after it.
 */
internal fun PaymentLedgerEvent.isAfter(cursor: PaymentLedgerExportPageCursor): Boolean =
    occurredAtMillis > cursor.occurredAtMillis ||
        occurredAtMillis == cursor.occurredAtMillis && eventId > cursor.eventId

/**
 * Compares an intent's total with its expected amount; a null expected amount means no settlement
 * applies.
 */
internal fun settlement(total: Long, expected: Long?): PaymentLedgerSettlement = when {
    expected == null -> PaymentLedgerSettlement.NotApplicable
    total < expected -> PaymentLedgerSettlement.Partial
    total > expected -> PaymentLedgerSettlement.Overpaid
    else -> PaymentLedgerSettlement.Settled
}

/**
 * Math.addExact throws on Long overflow, and the exception is rewrapped as AmountOverflow; an
 * empty input sums to 0.
 */
internal fun checkedSum(values: Iterable<Long>): Long = try {
    values.fold(0L) { total, value -> Math.addExact(total, value) }
} catch (cause: ArithmeticException) {
    throw PaymentLedgerStoreException(PaymentLedgerStoreFailure.AmountOverflow, cause)
}

/**
 * Lowercasing with the root locale keeps the stored network form the same on every device locale.
 */
internal fun KaspaNetwork.persistedNetwork(): String = name.lowercase(Locale.ROOT)

/**
 * Every entry is tested against the stored string, so an unknown value, or a value shared by two
 * entries, fails as InvalidState; each decoder below follows the same pattern.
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
 * Walks the cause chain and returns true at the first SQLiteConstraintException, or at any
 * exception whose simple class name contains "Constraint", ignoring case.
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
 * Sorts each table by fixed keys, so snapshots of the same rows compare equal whatever order they
 * were read in. Intents sort by creation time and hash, events by occurrence time and id, bindings
 * by event, observation time and tx, and revisions by event and number.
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
 * The failure is built only when the condition is false.
 */
private inline fun storeRequire(condition: Boolean, failure: () -> PaymentLedgerStoreFailure) {
    if (!condition) storeFail(failure())
}

/**
 * Store failures in this code are raised through this function as a PaymentLedgerStoreException.
 */
internal fun storeFail(failure: PaymentLedgerStoreFailure): Nothing =
    throw PaymentLedgerStoreException(failure)
