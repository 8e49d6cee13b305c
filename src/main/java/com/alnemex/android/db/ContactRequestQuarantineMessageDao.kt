/*
 * Room data access for inbound messages held in quarantine. Rows are written by upsert, read per
 * peer in creation order, and removed by peer, by txId or all at once.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Data access for inbound text held while messaging is blocked by a pending request. */
@Dao
interface ContactRequestQuarantineMessageDao {
    /**
     * An insert that conflicts on a key replaces the stored row, so storing the same message again
     * keeps a single row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: ContactRequestQuarantineMessageEntity)

    /**
     * Sorting ascending by createdAtMillis returns held messages oldest first.
     */
    @Query("SELECT * FROM contact_request_quarantine_messages WHERE peerAddress = :peerAddress ORDER BY createdAtMillis ASC")
    suspend fun listForPeer(peerAddress: String): List<ContactRequestQuarantineMessageEntity>

    /**
     * This returns the number of rows deleted, which is zero when the peer has none.
     */
    @Query("DELETE FROM contact_request_quarantine_messages WHERE peerAddress = :peerAddress")
    suspend fun deleteForPeer(peerAddress: String): Int

    @Query("DELETE FROM contact_request_quarantine_messages")
    suspend fun clearAll(): Int

    /**
     * This returns null when no row has this txId.
     */
    @Query("SELECT * FROM contact_request_quarantine_messages WHERE txId = :txId LIMIT 1")
    suspend fun getByTxId(txId: String): ContactRequestQuarantineMessageEntity?

    @Query("DELETE FROM contact_request_quarantine_messages WHERE txId = :txId")
    suspend fun deleteByTxId(txId: String): Int
}
