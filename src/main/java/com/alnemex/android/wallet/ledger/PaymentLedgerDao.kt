/*
 * Room DAO over four tables (intents, events, bindings and revisions), with every query scoped by
 * walletRootId. Plain inserts abort on key conflicts, while binding inserts skip duplicates and
 * pair with updateBinding. Event rows change in this interface only through compareAndSetEvent, a
 * revision-checked update. Export reads page through events by the key (occurredAtMillis,
 * eventId), and bulk inserts serve restoring a root.
 */
package com.alnemex.android.wallet.ledger

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
internal interface PaymentLedgerDao {
    /**
     * ABORT makes a duplicate key raise an exception instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertIntent(intent: PaymentLedgerIntentEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEvents(events: List<PaymentLedgerEventEntity>)

    /**
     * IGNORE silently drops a binding whose key already exists; updateBinding changes existing
     * ones.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertBinding(binding: PaymentLedgerTransactionBindingEntity)

    /**
     * Matches on the entity's primary key and returns the number of rows changed, where 0 means no
     * such binding.
     */
    @Update(entity = PaymentLedgerTransactionBindingEntity::class)
    suspend fun updateBinding(binding: PaymentLedgerTransactionBindingEntity): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRevision(revision: PaymentLedgerRevisionEntity)

    /**
     * Returns null when this root has no intent with that digest.
     */
    @Query(
        "SELECT * FROM payment_ledger_intents WHERE walletRootId = :walletRootId AND intentSha256 = :intentSha256 LIMIT 1"
    )
    suspend fun intent(
        walletRootId: String,
        intentSha256: String
    ): PaymentLedgerIntentEntity?

    @Query(
        "SELECT * FROM payment_ledger_intents WHERE walletRootId = :walletRootId ORDER BY intentSha256"
    )
    /**
     * Ordering by digest gives a stable order across calls.
     */
    suspend fun intentsForRoot(
        walletRootId: String
    ): List<PaymentLedgerIntentEntity>

    @Query(
        "SELECT * FROM payment_ledger_intents WHERE walletRootId = :walletRootId AND economicGroupId = :economicGroupId ORDER BY intentSha256"
    )
    suspend fun intentsForGroup(
        walletRootId: String,
        economicGroupId: String
    ): List<PaymentLedgerIntentEntity>

    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId AND intentSha256 = :intentSha256 ORDER BY outputIndex"
    )
    suspend fun eventsForIntent(
        walletRootId: String,
        intentSha256: String
    ): List<PaymentLedgerEventEntity>

    /**
     * eventId breaks ties between equal times, so the order is total and repeatable.
     */
    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId ORDER BY occurredAtMillis, eventId"
    )
    suspend fun eventsForRoot(
        walletRootId: String
    ): List<PaymentLedgerEventEntity>

    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId AND economicGroupId = :economicGroupId ORDER BY occurredAtMillis, eventId"
    )
    suspend fun eventsForGroup(
        walletRootId: String,
        economicGroupId: String
    ): List<PaymentLedgerEventEntity>

    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId AND eventId = :eventId LIMIT 1"
    )
    suspend fun event(
        walletRootId: String,
        eventId: String
    ): PaymentLedgerEventEntity?

    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId AND network = :network AND occurredAtMillis >= :periodStartMillis AND occurredAtMillis < :periodEndExclusiveMillis AND (occurredAtMillis > :afterOccurredAtMillis OR (occurredAtMillis = :afterOccurredAtMillis AND eventId > :afterEventId)) AND intentClass IN ('PAYMENT', 'PAYMENT_REQUEST') AND origin NOT IN ('CUSTOM_MESSAGE', 'RECEIPT') AND metadataConfidence IN ('DECLARED', 'LOCALLY_PROVEN') AND (confirmed = 1 OR voided = 1) AND ((fiatExportRecordId IS NULL OR (fiatExportFingerprintSha256 = fiatSourceFingerprintSha256)) AND (confirmed = 0 OR trackedAtMillis IS NULL OR trackedAtMillis <= :exportedAtMillis)) ORDER BY occurredAtMillis, eventId LIMIT :limit"
    )
    /**
     * Keyset page: returns only events after the cursor (occurredAtMillis, afterEventId), in the
     * same order. After a page ending at (1000, "b"), rows with time 1000 and eventId "c" or with
     * time 1001 match. A null afterEventId never compares true, so only strictly later times
     * match. Rows must lie in the half-open period, be confirmed or voided, and pass the class,
     * origin, confidence and fiat fingerprint filters. A confirmed row also needs trackedAtMillis
     * unset or no later than exportedAtMillis.
     */
    suspend fun exportableEventsAfter(
        walletRootId: String,
        network: String,
        periodStartMillis: Long,
        periodEndExclusiveMillis: Long,
        exportedAtMillis: Long,
        afterOccurredAtMillis: Long,
        afterEventId: String?,
        limit: Int
    ): List<PaymentLedgerEventEntity>

    @Query(
        "SELECT * FROM payment_ledger_events WHERE walletRootId = :walletRootId AND network = :network AND occurredAtMillis >= :periodStartMillis AND occurredAtMillis < :periodEndExclusiveMillis AND intentClass IN ('PAYMENT', 'PAYMENT_REQUEST') AND origin NOT IN ('CUSTOM_MESSAGE', 'RECEIPT') AND metadataConfidence IN ('DECLARED', 'LOCALLY_PROVEN') AND (confirmed = 1 OR voided = 1) AND ((fiatExportRecordId IS NULL OR (fiatExportFingerprintSha256 = fiatSourceFingerprintSha256)) AND (confirmed = 0 OR trackedAtMillis IS NULL OR trackedAtMillis <= :exportedAtMillis)) ORDER BY occurredAtMillis, eventId LIMIT :limit"
    )
    /**
     * Same filters and order as exportableEventsAfter, without a cursor, for the first page.
     */
    suspend fun exportableEventsFirstPage(
        walletRootId: String,
        network: String,
        periodStartMillis: Long,
        periodEndExclusiveMillis: Long,
        exportedAtMillis: Long,
        limit: Int
    ): List<PaymentLedgerEventEntity>

    @Query(
        "SELECT * FROM payment_ledger_bindings WHERE walletRootId = :walletRootId AND eventId = :eventId ORDER BY txId"
    )
    suspend fun bindingsForEvent(
        walletRootId: String,
        eventId: String
    ): List<PaymentLedgerTransactionBindingEntity>

    /**
     * Sorted by eventId then txId for a deterministic full dump.
     */
    @Query("SELECT * FROM payment_ledger_bindings WHERE walletRootId = :walletRootId ORDER BY eventId, txId")
    suspend fun bindingsForRoot(walletRootId: String): List<PaymentLedgerTransactionBindingEntity>

    @Query(
        "SELECT * FROM payment_ledger_revisions WHERE walletRootId = :walletRootId AND eventId = :eventId ORDER BY revision"
    )
    suspend fun revisionsForEvent(
        walletRootId: String,
        eventId: String
    ): List<PaymentLedgerRevisionEntity>

    @Query("SELECT * FROM payment_ledger_revisions WHERE walletRootId = :walletRootId ORDER BY eventId, revision")
    suspend fun revisionsForRoot(walletRootId: String): List<PaymentLedgerRevisionEntity>

    /**
     * Optimistic update: the row changes only if its stored revision still equals
     * expectedRevision. A return of 0 means the event is missing or another writer advanced it.
     * The caller supplies newRevision.
     */
    @Query(
        "UPDATE payment_ledger_events SET txId = :txId, chainAcceptedAtMillis = :chainAcceptedAtMillis, status = :status, replacedByTxId = :replacedByTxId, revision = :newRevision, updatedAtMillis = :updatedAtMillis WHERE walletRootId = :walletRootId AND eventId = :eventId AND revision = :expectedRevision"
    )
    suspend fun compareAndSetEvent(
        walletRootId: String,
        eventId: String,
        expectedRevision: Int,
        txId: String?,
        chainAcceptedAtMillis: Long?,
        status: String,
        replacedByTxId: String?,
        newRevision: Int,
        updatedAtMillis: Long
    ): Int

    /**
     * True when any of the four tables holds at least one row for the root.
     */
    @Query(
        """
        SELECT EXISTS(SELECT 1 FROM payment_ledger_intents WHERE walletRootId = :walletRootId LIMIT 1)
            OR EXISTS(SELECT 1 FROM payment_ledger_events WHERE walletRootId = :walletRootId LIMIT 1)
            OR EXISTS(SELECT 1 FROM payment_ledger_bindings WHERE walletRootId = :walletRootId LIMIT 1)
            OR EXISTS(SELECT 1 FROM payment_ledger_revisions WHERE walletRootId = :walletRootId LIMIT 1)
        """
    )
    suspend fun rootHasRows(walletRootId: String): Boolean

    /**
     * Deletes from the intents table and returns the number of intent rows removed.
     */
    @Query("DELETE FROM payment_ledger_intents WHERE walletRootId = :walletRootId")
    suspend fun clearRoot(walletRootId: String): Int

    /**
     * With ABORT, one duplicate key in a backup list makes this insert fail, so restoring into a
     * root that already has rows fails.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupIntents(intents: List<PaymentLedgerIntentEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupEvents(events: List<PaymentLedgerEventEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupBindings(bindings: List<PaymentLedgerTransactionBindingEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertBackupRevisions(revisions: List<PaymentLedgerRevisionEntity>)
}
