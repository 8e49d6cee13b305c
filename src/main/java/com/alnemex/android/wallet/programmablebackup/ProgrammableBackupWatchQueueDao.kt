/*
 * Stores a queue of per-wallet entries with an encrypted payload, plus one metadata row, and reads
 * and changes them through Room. Rows move between state 0 (pending) and state 1 (claimed). A
 * worker finds work with firstPendingDue or firstExpiredClaim, then writes the next state with
 * replaceExact. replaceExact writes only if every column still holds the value that was read, so
 * each read-then-write step is an optimistic check against other writers. The remaining queries
 * look rows up by tag, plan or wallet, or report counts and total payload size.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProgrammableBackupWatchQueueDao {
    /**
     * ABORT makes a duplicate key throw a constraint exception instead of replacing the stored
     * row; the return value is the new SQLite rowid.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: ProgrammableBackupWatchQueueEntity): Long

    @Query(
        "SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable} " +
            "WHERE queueTag = :queueTag LIMIT 1",
    )
    /**
     * Returns null when no row carries this tag; LIMIT 1 keeps the result to one row.
     */
    suspend fun byQueueTag(queueTag: ByteArray): ProgrammableBackupWatchQueueEntity?

    @Query(
        "SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable} " +
            "WHERE serviceTag = :serviceTag AND planHeadTag = :planHeadTag " +
            "AND planSequence = :planSequence LIMIT 1",
    )
    /**
     * Looks a row up by the service, plan head and sequence together; all three must match, and
     * null means no such row.
     */
    suspend fun byPlanIdentity(
        serviceTag: ByteArray,
        planHeadTag: ByteArray,
        planSequence: Long,
    ): ProgrammableBackupWatchQueueEntity?

    @Query("SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable} WHERE walletRootTag = :walletRootTag ORDER BY updatedAtMillis DESC LIMIT :limit")
    suspend fun listByWallet(walletRootTag: ByteArray, limit: Int): List<ProgrammableBackupWatchQueueEntity>

    /**
     * State is compared as the raw integer, so callers pass 0 or 1 as the queries below use them;
     * results are newest first.
     */
    @Query("SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable} WHERE walletRootTag = :walletRootTag AND state = :state ORDER BY updatedAtMillis DESC LIMIT :limit")
    suspend fun listByWalletAndState(walletRootTag: ByteArray, state: Int, limit: Int): List<ProgrammableBackupWatchQueueEntity>

    /**
     * A Pending row (state 0) is due once nextAttemptAtMillis has passed and any claim has lapsed. Ordering
     * by oldest update with queueTag as tiebreak keeps the pick stable.
     */
    @Query(
        """
        SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}
        WHERE state = 0
          AND nextAttemptAtMillis <= :nowMillis
          AND (claimExpiresAtMillis IS NULL OR claimExpiresAtMillis <= :nowMillis)
        ORDER BY updatedAtMillis ASC, queueTag ASC
        LIMIT 1
        """,
    )
    /**
     * Rows with no claim expiry pass the claim test, and so do rows whose claim expired at exactly
     * nowMillis (the test is less-or-equal).
     */
    suspend fun firstPendingDue(nowMillis: Long): ProgrammableBackupWatchQueueEntity?

    @Query(
        """
        SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}
        WHERE state = 1
          AND nextAttemptAtMillis <= :nowMillis
          AND claimExpiresAtMillis IS NOT NULL
          AND claimExpiresAtMillis <= :nowMillis
        ORDER BY updatedAtMillis ASC, queueTag ASC
        LIMIT 1
        """,
    )
    /**
     * Unlike the pending query, a null claimExpiresAtMillis excludes the row, so a claimed row
     * with no expiry is never returned here.
     */
    suspend fun firstExpiredClaim(nowMillis: Long): ProgrammableBackupWatchQueueEntity?

    @Query(
        """
        SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}
        WHERE state = 1 AND attemptCount = 32
          AND nextAttemptAtMillis <= :nowMillis
          AND claimExpiresAtMillis IS NOT NULL
          AND claimExpiresAtMillis <= :nowMillis
        ORDER BY updatedAtMillis ASC, queueTag ASC
        LIMIT 1
        """,
    )
    /**
     * Same lapsed-lease test, applied to Claimed rows (state 1) whose attempts are exhausted.
     */
    suspend fun firstExpiredExhaustedClaim(nowMillis: Long): ProgrammableBackupWatchQueueEntity?

    @Query(
        """
        UPDATE ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}
        SET state = :newState,
            attemptCount = :newAttemptCount,
            nextAttemptAtMillis = :newNextAttemptAtMillis,
            claimExpiresAtMillis = :newClaimExpiresAtMillis,
            claimTokenTag = :newClaimTokenTag,
            updatedAtMillis = :newUpdatedAtMillis,
            encryptedPayload = :newEncryptedPayload
        WHERE queueTag = :queueTag
          AND state = :expectedState
          AND attemptCount = :expectedAttemptCount
          AND nextAttemptAtMillis = :expectedNextAttemptAtMillis
          AND claimExpiresAtMillis IS :expectedClaimExpiresAtMillis
          AND claimTokenTag IS :expectedClaimTokenTag
          AND updatedAtMillis = :expectedUpdatedAtMillis
          AND encryptedPayload = :expectedEncryptedPayload
        """,
    )
    /**
     * The nullable expectations use SQL IS, so an expected null matches a stored null, where =
     * would never match. The payload BLOB must also match byte for byte. The result is the number
     * of rows changed. A result of 0 means the row is gone or some column changed after the caller
     * read it. In that case the caller must read the row again before retrying.
     */
    suspend fun replaceExact(
        queueTag: ByteArray,
        expectedState: Int,
        expectedAttemptCount: Long,
        expectedNextAttemptAtMillis: Long,
        expectedClaimExpiresAtMillis: Long?,
        expectedClaimTokenTag: ByteArray?,
        expectedUpdatedAtMillis: Long,
        expectedEncryptedPayload: ByteArray,
        newState: Int,
        newAttemptCount: Long,
        newNextAttemptAtMillis: Long,
        newClaimExpiresAtMillis: Long?,
        newClaimTokenTag: ByteArray?,
        newUpdatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int

    /**
     * Also ABORT: inserting a second metadata row with an existing key throws rather than
     * overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMetadata(entity: ProgrammableBackupWatchQueueMetadataEntity): Long

    /**
     * The metadata row is fixed at id 1; null means it has not been inserted yet.
     */
    @Query("SELECT * FROM ${ProgrammableBackupWatchQueueDatabaseContract.MetadataTable} WHERE id = 1 LIMIT 1")
    suspend fun metadata(): ProgrammableBackupWatchQueueMetadataEntity?

    @Query("SELECT COUNT(*) FROM ${ProgrammableBackupWatchQueueDatabaseContract.MetadataTable}")
    suspend fun metadataCount(): Int

    /**
     * Counts every metadata row, not only id 1, so a caller can tell a missing row from extra
     * rows.
     */
    @Query("SELECT COUNT(*) FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}")
    suspend fun rowCount(): Int

    /**
     * Reads only the first row returned and reports whether its walletRootTag is non-null; an
     * empty table returns no row at all.
     */
    @Query("SELECT walletRootTag IS NOT NULL FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable} LIMIT 1")
    suspend fun hasAnyRows(): Boolean

    @Query(
        "SELECT EXISTS(SELECT 1 FROM " +
            ProgrammableBackupWatchQueueDatabaseContract.QueueTable + " WHERE walletRootTag = :walletRootTag)",
    )
    /**
     * EXISTS stops at the first matching row instead of counting them all.
     */
    suspend fun hasRowsForWallet(walletRootTag: ByteArray): Boolean

    /**
     * LENGTH of a BLOB is its byte count; COALESCE turns the NULL sum of an empty table into 0.
     */
    @Query("SELECT COALESCE(SUM(LENGTH(encryptedPayload)), 0) FROM ${ProgrammableBackupWatchQueueDatabaseContract.QueueTable}")
    suspend fun totalCiphertextBytes(): Long
}
