/*
 * Reads, deletes, rewrites and stores message receipts keyed by the txId of the message they point
 * to. Receipts reach messages only by matching targetTxId to messages.txId, with no foreign key,
 * so the two maintenance queries keep them aligned with the messages table.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageReceiptDao {
    /**
     * targetTxId is the primary key, so at most one row matches.
     */
    @Query("SELECT * FROM message_receipts WHERE targetTxId = :targetTxId LIMIT 1")
    suspend fun get(targetTxId: String): MessageReceiptEntity?

    @Query("SELECT * FROM message_receipts WHERE conversationId = :conversationId")
    fun observeForConversation(conversationId: String): Flow<List<MessageReceiptEntity>>

    @Query("SELECT * FROM message_receipts ORDER BY updatedAtMillis DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<MessageReceiptEntity>>

    @Query("SELECT * FROM message_receipts ORDER BY updatedAtMillis DESC LIMIT :limit")
    suspend fun listRecent(limit: Int): List<MessageReceiptEntity>

    /**
     * sourceTxId is neither unique nor indexed, so when several receipts share it, LIMIT 1 returns
     * just one of them.
     */
    @Query("SELECT * FROM message_receipts WHERE sourceTxId = :sourceTxId LIMIT 1")
    suspend fun getBySourceTxId(sourceTxId: String): MessageReceiptEntity?

    @Query("DELETE FROM message_receipts WHERE targetTxId = :fastMessageId")
    suspend fun deleteForFastMessageId(fastMessageId: String): Int

    /**
     * Deletes each receipt whose targetTxId matches no outbound message, including one whose only
     * match is inbound, and returns the count removed.
     */
    @Query(
        """
        DELETE FROM message_receipts
        WHERE NOT EXISTS (
            SELECT 1 FROM messages
            WHERE messages.txId = message_receipts.targetTxId
              AND messages.direction = 'outbound'
        )
        """,
    )
    suspend fun deleteReceiptsWithoutOutboundTarget(): Int

    @Query("DELETE FROM message_receipts WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: String): Int

    @Query("DELETE FROM message_receipts")
    suspend fun clearAll(): Int

    /**
     * For receipts whose target message exists, sets conversationId from that message, newest by
     * createdAtMillis then id. It does so only when the stored value matches none of those
     * messages, is null or empty, or fits a listed pattern, such as any value starting with '0x'.
     */
    @Query(
        """
        UPDATE message_receipts
        SET conversationId = (
            SELECT messages.conversationId
            FROM messages
            WHERE messages.txId = message_receipts.targetTxId
            ORDER BY messages.createdAtMillis DESC, messages.id DESC
            LIMIT 1
        )
        WHERE EXISTS (
            SELECT 1
            FROM messages
            WHERE messages.txId = message_receipts.targetTxId
        )
        AND (
            message_receipts.conversationId NOT IN (
                SELECT messages.conversationId
                FROM messages
                WHERE messages.txId = message_receipts.targetTxId
            )
            OR message_receipts.conversationId IS NULL
            OR message_receipts.conversationId = ''
            OR message_receipts.conversationId LIKE '0x%'
            OR message_receipts.conversationId LIKE '%:0x%'
            OR message_receipts.conversationId LIKE '%:%:0x%'
            OR message_receipts.conversationId LIKE 'g1-%'
            OR message_receipts.conversationId LIKE '%:g1-%'
            OR message_receipts.conversationId LIKE '%:%:g1-%'
        )
        """,
    )
    suspend fun repairConversationIdsFromTargetMessages(): Int

    /**
     * A receipt with an existing targetTxId replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(receipt: MessageReceiptEntity)
}
