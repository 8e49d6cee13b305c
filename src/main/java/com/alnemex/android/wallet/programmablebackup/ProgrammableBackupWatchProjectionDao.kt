/*
 * Reads and writes two Room tables: heads, one row per queue tag holding an encrypted payload, and
 * receipts filed under the same queue tag. Aggregate queries report row counts, the largest
 * receipt count for any single tag, and the total ciphertext bytes across both tables. Heads are
 * inserted once and afterwards changed only through a compare-and-set update, while receipts are
 * appended and read back newest first.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProgrammableBackupWatchProjectionDao {
    @Query("SELECT COUNT(*) FROM programmable_backup_watch_projection_heads")
    suspend fun headCount(): Int

    @Query("SELECT COUNT(*) FROM programmable_backup_watch_projection_receipts")
    suspend fun receiptCount(): Int

    @Query(
        "SELECT COALESCE(MAX(headReceiptCount), 0) FROM (" +
            "SELECT COUNT(*) AS headReceiptCount " +
            "FROM programmable_backup_watch_projection_receipts " +
            "GROUP BY queueTag" +
            ")",
    )
    /**
     * Groups receipts by queue tag and takes the largest group; COALESCE yields 0 for an empty
     * receipt table, where MAX over no rows is null.
     */
    suspend fun maximumReceiptCountPerHead(): Int

    @Query(
        "SELECT COALESCE(" +
            "SUM(LENGTH(encryptedPayload)), " +
            "0" +
            ") + (" +
            "SELECT COALESCE(SUM(LENGTH(encryptedPayload)), 0) " +
            "FROM programmable_backup_watch_projection_receipts" +
            ") FROM programmable_backup_watch_projection_heads",
    )
    /**
     * The outer sum covers head payloads and the subquery adds receipt payloads; each COALESCE
     * turns an empty table's null into 0, so heads of 10 and 20 bytes with no receipts give 30.
     */
    suspend fun totalCiphertextBytes(): Long

    /**
     * ABORT makes inserting a second head for an existing queue tag fail instead of overwriting
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertHead(entity: ProgrammableBackupWatchProjectionHeadEntity): Long

    @Query("SELECT COUNT(*) FROM programmable_backup_watch_projection_receipts WHERE queueTag = :queueTag")
    suspend fun receiptCount(queueTag: ByteArray): Int

    @Query(
        "SELECT * FROM programmable_backup_watch_projection_heads WHERE queueTag = :queueTag",
    )
    suspend fun headByQueueTag(queueTag: ByteArray): ProgrammableBackupWatchProjectionHeadEntity?

    // Updates the head only if it still has the expected timestamp and payload; returns the number of rows changed.
    @Query(
        "UPDATE programmable_backup_watch_projection_heads " +
            "SET updatedAtMillis = :newUpdatedAtMillis, encryptedPayload = :newEncryptedPayload " +
            "WHERE queueTag = :queueTag " +
            "AND updatedAtMillis = :expectedUpdatedAtMillis " +
            "AND encryptedPayload = :expectedEncryptedPayload",
    )
    /**
     * A result of 0 means the row is gone or changed since it was read, so the caller's expected
     * values are stale.
     */
    suspend fun replaceHeadExact(
        queueTag: ByteArray,
        expectedUpdatedAtMillis: Long,
        expectedEncryptedPayload: ByteArray,
        newUpdatedAtMillis: Long,
        newEncryptedPayload: ByteArray,
    ): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertReceipt(entity: ProgrammableBackupWatchProjectionReceiptEntity): Long

    @Query(
        "SELECT * FROM programmable_backup_watch_projection_receipts " +
            "WHERE queueTag = :queueTag " +
            "ORDER BY observedAtMillis DESC, issuedAtMillis DESC, receiptSequence DESC " +
            "LIMIT :limit",
    )
    /**
     * Ties on observed time fall back to issued time, then receipt sequence.
     */
    suspend fun receiptsByQueueTag(
        queueTag: ByteArray,
        limit: Int,
    ): List<ProgrammableBackupWatchProjectionReceiptEntity>
}
