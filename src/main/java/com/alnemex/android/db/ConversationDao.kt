/*
 * Reads and writes the conversations table through Room, pairing raw queries with transactional
 * wrappers that guard protected conversations. A peer address is protected when the local contact
 * id derived from it keys a state snapshot of the direct-invite peer barrier kind. The wrappers
 * load the current row, check both the stored and the incoming address, and throw
 * DirectInviteD6LocalStateConflictException rather than change a protected identity or delete it.
 * The raw methods skip these checks.
 */
package com.alnemex.android.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionHashes
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * Returns the new row id, or -1 when a row with the same id already exists and the insert is
     * ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(conversation: ConversationEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRaw(conversation: ConversationEntity)

    @Update
    suspend fun updateExactRaw(conversation: ConversationEntity): Int

    /**
     * This is a compare-and-set on activity time: the row changes only while it still holds the
     * removed timestamp, and COALESCE lets NULL match NULL. For example, stored 500, removed 500
     * and recomputed 420 sets 420 and returns 1; if the stored value was moved to 700 first, 0
     * rows change.
     */
    @Query(
        """
        UPDATE conversations
        SET lastMessageAtMillis = :recomputedActivityAtMillis
        WHERE
            id = :conversationId
            AND COALESCE(lastMessageAtMillis, -1) = COALESCE(:removedActivityAtMillis, -1)
        """,
    )
    suspend fun updateRecomputedActivityIfNotNewer(
        conversationId: String,
        removedActivityAtMillis: Long,
        recomputedActivityAtMillis: Long?,
    ): Int

    /**
     * SQLite sorts NULL lowest, so conversations without lastMessageAtMillis come after all dated
     * ones, ordered by creation time.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageAtMillis DESC, createdAtMillis DESC")
    fun observeConversations(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations ORDER BY lastMessageAtMillis DESC, createdAtMillis DESC")
    suspend fun listConversations(): List<ConversationEntity>

    /**
     * Matches aliases starting with the literal "[dt:" prefix, since [ has no special meaning in
     * SQLite LIKE.
     */
    @Query("SELECT * FROM conversations WHERE alias LIKE '[dt:%'")
    suspend fun listLocallyTombstoned(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE peerAddress = :canonicalPeerAddress")
    suspend fun listByCanonicalPeerAddress(canonicalPeerAddress: String): List<ConversationEntity>

    /**
     * Pairs each peer with the local address it was reached on. Fast messages supply the sender
     * for outbound messages and the receiver otherwise; contact requests supply whichever side
     * differs from the peer after trimming and lowercasing. UNION drops duplicate pairs.
     */
    @Query(
        """
        SELECT DISTINCT c.peerAddress AS peerAddress,
               CASE WHEN f.direction = 'outbound' THEN f.senderAddress ELSE f.receiverAddress END AS localRouteAddress
        FROM conversations AS c
        INNER JOIN fast_messages AS f ON f.conversationId = c.id
        UNION
        SELECT peerAddress,
               CASE WHEN lower(trim(requesterAddress)) = lower(trim(peerAddress)) THEN targetAddress ELSE requesterAddress END
        FROM contact_requests
        """
    )
    suspend fun durablePeerLocalRoutes(): List<DurablePeerLocalRoute>

    @Query("SELECT * FROM state_snapshots WHERE `key` = :key")
    suspend fun getStateSnapshotForConversationGuard(key: String): StateSnapshotEntity?

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun get(id: String): ConversationEntity?

    @Query("SELECT MAX(createdAtMillis) FROM messages WHERE conversationId = :conversationId")
    suspend fun maxStableMessageActivityMillis(conversationId: String): Long?

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteRaw(id: String): Int

    @Query("DELETE FROM conversations")
    suspend fun clearAll(): Int

    @Query("DELETE FROM conversations WHERE NOT (peerAddress IN (:protectedPeerAddresses))")
    suspend fun clearAllExceptPeerAddresses(protectedPeerAddresses: List<String>): Int

    @Transaction
    suspend fun upsert(conversation: ConversationEntity) {
        val current = get(conversation.id)
        val incomingProtected = isDirectInviteD6Protected(conversation.peerAddress)
        val currentProtected = current != null && isDirectInviteD6Protected(current.peerAddress)
        // Protected peers may only be rewritten in place: the row must exist, keep its peer
        // address and carry the id derived from that address, so upsert cannot create a protected
        // conversation.
        if (
            (incomingProtected || currentProtected) &&
            (
                current == null ||
                    current.id != conversation.id ||
                    current.peerAddress != conversation.peerAddress ||
                    conversation.id !=
                    DirectInviteRecoveryV3LocalConversationIdentity.id(conversation.peerAddress)
                )
        ) {
            throw DirectInviteD6LocalStateConflictException("conversation_upsert_identity")
        }
        // An existing row is updated in place: REPLACE would delete it first, and the foreign keys
        // would cascade that delete to its messages.
        if (current == null) upsertRaw(conversation) else updateExactRaw(conversation)
    }

    /**
     * Updates without inserting: returns 0 when the id is missing, and a protected row may change
     * any field except peerAddress.
     */
    @Transaction
    suspend fun updateExact(conversation: ConversationEntity): Int {
        val current = get(conversation.id) ?: return 0
        if (
            isDirectInviteD6Protected(current.peerAddress) ||
            isDirectInviteD6Protected(conversation.peerAddress)
        ) {
            if (current.peerAddress != conversation.peerAddress) {
                throw DirectInviteD6LocalStateConflictException("conversation_update_identity")
            }
        }
        return updateExactRaw(conversation)
    }

    @Transaction
    suspend fun delete(id: String): Int {
        // A missing id returns 0 instead of throwing.
        val current = get(id) ?: return 0
        if (isDirectInviteD6Protected(current.peerAddress)) {
            throw DirectInviteD6LocalStateConflictException("conversation_delete")
        }
        return deleteRaw(id)
    }

    @Transaction
    suspend fun deleteLocallyTombstoned(): Int {
        // Counts only rows actually removed, summing each deleteRaw result.
        var deleted = 0
        listLocallyTombstoned().forEach { conversation ->
            // Protected direct-invite conversations are kept even when tombstoned.
            if (!isDirectInviteD6Protected(conversation.peerAddress)) {
                deleted += deleteRaw(conversation.id)
            }
        }
        return deleted
    }

    suspend fun isDirectInviteD6Protected(peerAddress: String): Boolean {
        // Addresses with no derivable local contact id are never protected.
        val contactId = DirectInviteRecoveryV3CompletionHashes.localContactId(peerAddress) ?: return false
        val snapshot = getStateSnapshotForConversationGuard(contactId)
        return snapshot?.kind == "contact_growth_direct_invite_peer_barrier_v1"
    }
}
