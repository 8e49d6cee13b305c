/*
 * Reads and writes journal rows and the one-row metadata table through Room. Rows are found by
 * wallet root tag or bundle tag, listed oldest first, counted or sized. Existing rows change only
 * through the two exact-match updates, which act as compare-and-swap: every expected value from an
 * earlier read must still hold, and a returned count of zero tells the caller that the row has
 * moved on.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProgrammableBackupRestoreJournalDao {
    @Query(
        """
        SELECT * FROM wallet_programmable_backup_restore_journal
        WHERE wallet_scope_tag = :walletRootTag
    """,
    )
    /**
     * Returns null when the wallet has no row; if several rows match, Room keeps the first one.
     */
    suspend fun byWalletRootTag(walletRootTag: ByteArray): ProgrammableBackupRestoreJournalEntity?

    @Query(
        """
        SELECT COUNT(wallet_scope_tag) > 0
        FROM wallet_programmable_backup_restore_journal
        WHERE wallet_scope_tag = :walletRootTag
    """,
    )
    /**
     * COUNT(...) > 0 yields 0 or 1, which Room maps to false or true.
     */
    suspend fun hasRowsForWallet(walletRootTag: ByteArray): Boolean

    @Query(
        """
        SELECT * FROM wallet_programmable_backup_restore_journal
        WHERE bundle_identity_tag = :bundleTag
    """,
    )
    suspend fun byBundleTag(bundleTag: ByteArray): ProgrammableBackupRestoreJournalEntity?

    @Query(
        """
        SELECT * FROM wallet_programmable_backup_restore_journal
        WHERE stage = :stage
        ORDER BY updated_at_millis ASC, bundle_identity_tag ASC
        LIMIT :limit
    """,
    )
    /**
     * Lists the oldest update first, with the bundle tag breaking ties so equal timestamps come
     * back in a stable order; limit caps the page.
     */
    suspend fun listByStage(
        stage: Int,
        limit: Int,
    ): List<ProgrammableBackupRestoreJournalEntity>

    @Query(
        """
        SELECT * FROM wallet_programmable_backup_restore_journal
        ORDER BY updated_at_millis ASC, bundle_identity_tag ASC
        LIMIT :limit
    """,
    )
    suspend fun listAll(limit: Int): List<ProgrammableBackupRestoreJournalEntity>

    /**
     * SQL SUM over no rows is NULL, so an empty table yields null rather than 0.
     */
    @Query("SELECT SUM(LENGTH(encrypted_payload)) FROM wallet_programmable_backup_restore_journal")
    suspend fun totalCiphertextBytes(): Long?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ProgrammableBackupRestoreJournalEntity): Long

    /**
     * Like insert above, ABORT makes a constraint clash throw rather than overwrite the existing
     * row; the result is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMetadata(
        entity: ProgrammableBackupRestoreJournalMetadataEntity,
    ): Long

    @Query("SELECT COUNT(*) FROM wallet_programmable_backup_restore_journal")
    suspend fun rowCount(): Int

    /**
     * EXISTS stops at the first row, so unlike rowCount it does not scan the whole table.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM wallet_programmable_backup_restore_journal LIMIT 1)")
    suspend fun hasAnyRows(): Boolean

    @Query(
        "SELECT * FROM wallet_programmable_backup_restore_journal_metadata " +
            "WHERE singleton_id = 1",
    )
    /**
     * Reads the metadata as a single row keyed by singleton_id 1; null means that row has not been
     * written.
     */
    suspend fun metadata(): ProgrammableBackupRestoreJournalMetadataEntity?

    @Query("SELECT COUNT(*) FROM wallet_programmable_backup_restore_journal_metadata")
    suspend fun metadataCount(): Int

    @Query(
        """
        UPDATE wallet_programmable_backup_restore_journal
        SET stage = :newStage,
            restore_generation = :newRevision,
            updated_at_millis = :newUpdatedAtMillis,
            encrypted_payload = :newEncryptedPayload
        WHERE wallet_scope_tag = :walletRootTag
          AND bundle_identity_tag = :bundleTag
          AND payload_policy_epoch = :expectedGeneration
          AND stage = :expectedStage
          AND restore_generation = :expectedRevision
          AND updated_at_millis = :expectedUpdatedAtMillis
    """,
    )
    /**
     * Moves one row forward only if wallet, bundle, generation (payload_policy_epoch), stage,
     * revision (restore_generation) and timestamp all still equal the caller's values. Bundle and
     * generation stay fixed; only stage, revision, time and payload are rewritten.
     */
    suspend fun advanceExact(
        walletRootTag: ByteArray,
        bundleTag: ByteArray,
        expectedGeneration: Long,
        expectedStage: Int,
        expectedRevision: Long,
        expectedUpdatedAtMillis: Long,
        newStage: Int,
        newRevision: Long,
        newUpdatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int

    @Query(
        """
        UPDATE wallet_programmable_backup_restore_journal
        SET bundle_identity_tag = :newBundleTag,
            payload_policy_epoch = :newGeneration,
            stage = 3,
            restore_generation = payload_policy_epoch + 2,
            updated_at_millis = :newCreatedAtMillis,
            encrypted_payload = :newEncryptedPayload
        WHERE wallet_scope_tag = :walletRootTag
          AND bundle_identity_tag = :expectedBundleTag
          AND payload_policy_epoch = :expectedGeneration
          AND stage = :expectedStage
          AND restore_generation = :expectedRevision
          AND updated_at_millis = :expectedUpdatedAtMillis
    """,
    )
    /**
     * Swaps a row to a new bundle tag and generation, guarded by the same six expected values;
     * stage and restore_generation are set by the SQL itself rather than passed in.
     */
    suspend fun replaceTerminalExact(
        walletRootTag: ByteArray,
        expectedBundleTag: ByteArray,
        expectedGeneration: Long,
        expectedStage: Int,
        expectedRevision: Long,
        expectedUpdatedAtMillis: Long,
        newBundleTag: ByteArray,
        newGeneration: Long,
        newCreatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int
}
