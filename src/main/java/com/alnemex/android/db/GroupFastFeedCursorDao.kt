/*
 * Room DAO for the per-group fast-feed cursor rows. Acknowledgement flow: a row with pendingAck
 * set is returned by pendingAcks, and markAckedIfMatches clears the flag only against the sequence
 * pair that was acknowledged.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroupFastFeedCursorDao {
    @Query("SELECT * FROM group_fast_feed_cursors WHERE groupId = :groupId LIMIT 1")
    suspend fun get(groupId: String): GroupFastFeedCursorEntity?

    @Query("SELECT * FROM group_fast_feed_cursors WHERE pendingAck = 1")
    suspend fun pendingAcks(): List<GroupFastFeedCursorEntity>

    /**
     * Room returns the new rowId, or -1 when a row for this groupId already exists and the insert
     * is skipped, leaving the existing cursor untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(cursor: GroupFastFeedCursorEntity): Long

    /**
     * REPLACE removes any existing row for the groupId and writes every column from the given
     * entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cursor: GroupFastFeedCursorEntity)

    // Only clears the pending ack if the cursor has not advanced since the ack was sent.
    @Query(
        "UPDATE group_fast_feed_cursors SET " +
            "pendingAck = 0, " +
            "ackFailureCount = 0, " +
            "lastAckAttemptAtMillis = :lastAckAttemptAtMillis, " +
            "updatedAtMillis = :updatedAtMillis " +
            "WHERE groupId = :groupId AND lastReceivedSeq = :expectedLastReceivedSeq " +
            "AND lastDecryptedSeq = :expectedLastDecryptedSeq",
    )
    /**
     * Returns the number of rows updated. For example, if the ack covered seqs 10/10 but
     * lastReceivedSeq is now 12, the result is 0 and the row stays in pendingAcks.
     */
    suspend fun markAckedIfMatches(
        groupId: String,
        expectedLastReceivedSeq: Long,
        expectedLastDecryptedSeq: Long,
        lastAckAttemptAtMillis: Long,
        updatedAtMillis: Long,
    ): Int

    @Query("DELETE FROM group_fast_feed_cursors WHERE groupId = :groupId")
    suspend fun deleteForGroup(groupId: String): Int

    @Query("DELETE FROM group_fast_feed_cursors")
    suspend fun clearAll(): Int
}
