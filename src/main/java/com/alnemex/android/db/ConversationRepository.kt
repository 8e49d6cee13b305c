/*
 * Stores, merges and deletes conversation rows through Room DAOs, and consults
 * AlneMexLocalTruthPolicy for user-deletion tombstones. Upserts merge the incoming values with the
 * stored row: they keep the stored creation time, the later last-message time and the first usable
 * alias, and they skip the write when nothing changed. Deletions run inside one Room transaction
 * and clear the message receipts. When the peer carries a direct-invite D6 tuple marker, the whole
 * tuple is removed instead of single rows. deleteDirectChat also runs inside a per-peer operation
 * and notifies the avatar lifecycle after the transaction.
 */
package com.alnemex.android.db

import androidx.room.withTransaction
import com.alnemex.android.profile.ProfileAvatarV2PeerLifecycle
import kotlinx.coroutines.flow.Flow

class ConversationRepository(private val database: AlneMexDatabase) {
    fun observeConversations(): Flow<List<ConversationEntity>> =
        database.conversationDao().observeConversations()

    /**
     * With allowDeletedRevival false, a tombstoned conversation is left alone. With it true, the
     * tombstone is cleared first, so an incoming message brings a deleted chat back.
     */
    suspend fun upsertConversation(
        id: String,
        peerAddress: String,
        alias: String? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
        lastMessageAtMillis: Long? = null,
        allowDeletedRevival: Boolean = true
    ) {
        val existing = database.conversationDao().get(id)
        val deletedByUser = AlneMexLocalTruthPolicy.isConversationDeleted(
            database = database,
            conversationId = id,
            peerAddress = peerAddress
        )
        if (!allowDeletedRevival && deletedByUser) {
            return
        }
        if (allowDeletedRevival && deletedByUser) {
            AlneMexLocalTruthPolicy.clearConversationDeleted(database, id, peerAddress)
        }
        val next = ConversationEntity(
            id = id,
            peerAddress = peerAddress,
            alias = resolvedConversationAlias(incoming = alias, existing = existing?.alias),
            createdAtMillis = existing?.createdAtMillis ?: createdAtMillis,
            lastMessageAtMillis = resolvedLastMessageAtMillis(lastMessageAtMillis, existing?.lastMessageAtMillis)
        )
        // Skipping an identical row avoids a write that would make observeConversations emit again
        // for no reason.
        if (LocalDataUpsertNoOpPolicy.conversationUnchanged(existing, next)) {
            return
        }
        database.conversationDao().upsert(next)
    }

    /**
     * Unlike upsertConversation, the given alias replaces the stored one outright, so a null,
     * blank or technical alias clears it. No tombstone is checked here.
     */
    suspend fun setManualAlias(
        id: String,
        peerAddress: String,
        alias: String?,
        nowMillis: Long = System.currentTimeMillis(),
        lastMessageAtMillis: Long? = null
    ) {
        val cleanId = id.trim()
        val cleanPeerAddress = peerAddress.trim()
        if (cleanId.isEmpty() || cleanPeerAddress.isEmpty()) return
        val manualAlias = alias?.trim()
            ?.takeIf { it.isNotEmpty() && !isAlneMexTechnicalContextualAliasForRepository(it) }
        val existing = database.conversationDao().get(cleanId)
        val next = ConversationEntity(
            id = cleanId,
            peerAddress = cleanPeerAddress,
            alias = manualAlias,
            createdAtMillis = existing?.createdAtMillis ?: nowMillis,
            lastMessageAtMillis = resolvedLastMessageAtMillis(lastMessageAtMillis, existing?.lastMessageAtMillis)
        )
        if (LocalDataUpsertNoOpPolicy.conversationUnchanged(existing, next)) {
            return
        }
        database.conversationDao().upsert(next)
    }

    /**
     * A null on either side keeps the other value; otherwise the later time wins. For example,
     * incoming 500 with existing 700 gives 700.
     */
    private fun resolvedLastMessageAtMillis(incoming: Long?, existing: Long?): Long? =
        when {
            incoming == null -> existing
            existing == null -> incoming
            else -> maxOf(existing, incoming)
        }

    /**
     * The stored alias wins; the incoming one only fills in when the stored one is null, blank or
     * technical. For example, existing "  " with incoming "Bob" gives "Bob".
     */
    private fun resolvedConversationAlias(incoming: String?, existing: String?): String? {
        val cleanExisting = existing?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeUnless { isAlneMexTechnicalContextualAliasForRepository(it) }
        val cleanIncoming = incoming?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeUnless { isAlneMexTechnicalContextualAliasForRepository(it) }
        return cleanExisting ?: cleanIncoming
    }

    suspend fun isLocallyDeleted(id: String, peerAddress: String? = null): Boolean =
        AlneMexLocalTruthPolicy.isConversationDeleted(database, id, peerAddress)

    /**
     * The single-argument form always records a tombstone.
     */
    suspend fun deleteConversation(id: String): Int = deleteConversation(id, recordTombstone = true)

    /**
     * Returns the number of rows removed. It returns 0 for a blank id or for a protected D6 tuple
     * delete without a tombstone.
     */
    suspend fun deleteConversation(id: String, recordTombstone: Boolean): Int {
        val cleanId = id.trim()
        if (cleanId.isEmpty()) return 0
        return database.withTransaction {
            val row = database.conversationDao().get(cleanId)
            val peerAddress = row?.peerAddress
            // The marker can only be found through an existing row, so a missing row falls through
            // to the plain delete.
            val hasDirectInviteD6Tuple = peerAddress?.let {
                hasDirectInviteD6TupleMarker(database, it)
            } == true
            if (hasDirectInviteD6Tuple && !recordTombstone) {
                // A protected D6 tuple is left untouched unless the delete records a tombstone.
                return@withTransaction 0
            }

            // A marker without a removable tuple throws, and the exception rolls back the whole
            // transaction, receipts included.
            val tupleRemoval = if (hasDirectInviteD6Tuple && peerAddress != null) {
                removeDirectInviteD6WholeTuple(database, peerAddress)
                    ?: throw DirectInviteD6LocalStateConflictException("conversation_delete_missing_tuple")
            } else {
                null
            }

            if (recordTombstone) {
                AlneMexLocalTruthPolicy.markConversationDeleted(database, cleanId)
                // The contact is tombstoned only when the tuple removal also deleted its contact
                // row.
                if (tupleRemoval != null && peerAddress != null) {
                    AlneMexLocalTruthPolicy.markContactDeleted(database, peerAddress)
                    AlneMexLocalTruthPolicy.resetContactRequestDecisionStateForDeletedContact(database, peerAddress)
                }
            }
            database.messageReceiptDao().deleteForConversation(cleanId)
            // For a tuple, the count covers both the contact rows and the conversation rows it
            // removed.
            if (tupleRemoval != null) {
                tupleRemoval.contactRows + tupleRemoval.conversationRows
            } else {
                database.conversationDao().delete(cleanId)
            }
        }
    }

    // Direct chat deletion removes both the visible chat row and the 1:1 peer row.
    suspend fun deleteDirectChat(id: String, peerAddress: String): Int {
        // Unlike deleteConversation, this always records the conversation and contact tombstones
        // and always deletes the contact, with or without a tuple.
        val cleanId = id.trim()
        val cleanPeerAddress = peerAddress.trim()
        if (cleanId.isEmpty() || cleanPeerAddress.isEmpty()) return 0
        return DirectChatPeerAuthorityRuntime.withPeerOperation(cleanPeerAddress) {
            val rows = database.withTransaction {
            val tupleRemoval = if (hasDirectInviteD6TupleMarker(database, cleanPeerAddress)) {
                removeDirectInviteD6WholeTuple(database, cleanPeerAddress)
                    ?: throw DirectInviteD6LocalStateConflictException("direct_chat_delete_missing_tuple")
            } else {
                null
            }

            AlneMexLocalTruthPolicy.markConversationDeleted(database, cleanId)
            AlneMexLocalTruthPolicy.markContactDeleted(database, cleanPeerAddress)
            AlneMexLocalTruthPolicy.resetContactRequestDecisionStateForDeletedContact(database, cleanPeerAddress)
            database.messageReceiptDao().deleteForConversation(cleanId)
            // Without a tuple, the conversation and contact rows are deleted one by one.
            val conversationRows = tupleRemoval?.conversationRows ?: database.conversationDao().delete(cleanId)
            val contactRows = tupleRemoval?.contactRows ?: database.contactDao().delete(cleanPeerAddress)
            conversationRows + contactRows
            }
            // Trust/profile status resets on explicit contact deletion.
            ProfileAvatarV2PeerLifecycle.onContactDeleted(cleanPeerAddress)
            // The lifecycle hook runs after the transaction commits but still inside the peer
            // operation. If the transaction throws, the hook is skipped.
            rows
        }
    }
}
