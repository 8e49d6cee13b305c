/*
 * Creates or refreshes the transport conversation row for one group peer and hands the stored row
 * to the caller's block. It refuses to proceed when the peer's contact or conversation is marked
 * deleted, both before and after the upsert. When a send authority is given, only the row work
 * runs inside its mutate call; the block runs afterwards in both branches.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import java.util.Locale

/**
 * stablePeer is compared with the stored address after trim and lowercase, so callers must pass it
 * already normalized or the peer-changed check fails.
 */
internal suspend fun <T> GroupMessagingUseCase.withAdmittedGroupTransportConversation(
    sendAuthority: ProcessOwnedSendAuthority?,
    stablePeer: String,
    createdAtMillis: Long,
    block: suspend (ConversationEntity) -> T,
): T {
    val materialize: suspend () -> ConversationEntity = {
        val conversation = groupTransportConversation(stablePeer, createdAtMillis)
        val contactDeleted = AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer)
        val conversationDeleted = AlneMexLocalTruthPolicy.isConversationDeleted(
            database,
            conversation.id,
            stablePeer,
        )
        if (contactDeleted || conversationDeleted) {
            // Checking first keeps the upsert from bringing back a row for a deleted peer.
            throw IllegalStateException("group_transport_peer_deleted")
        }
        conversationRepository.upsertConversation(
            id = conversation.id,
            peerAddress = conversation.peerAddress,
            alias = conversation.alias,
            createdAtMillis = conversation.createdAtMillis,
            lastMessageAtMillis = conversation.lastMessageAtMillis,
            false,
        )
        // Re-read the stored row and make sure it still belongs to the same, non-deleted peer.
        val stored = database.conversationDao().get(conversation.id) ?: error(
            "group_transport_conversation_missing",
        )
        val storedPeer = stored.peerAddress.trim().lowercase(Locale.US)
        check(storedPeer == stablePeer) { "group_transport_peer_changed" }
        if (
            AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer) ||
            AlneMexLocalTruthPolicy.isConversationDeleted(database, stored.id, stablePeer)
        ) {
            // A deletion mark recorded between the first check and the upsert is caught here.
            throw IllegalStateException("group_transport_peer_deleted")
        }
        stored
    }
    val stored = if (sendAuthority != null) {
        val durable: suspend () -> ConversationEntity = { materialize() }
        sendAuthority.mutate(
            operation = "group_transport_conversation",
            block = durable,
        )
    } else {
        materialize()
    }
    // The block runs outside the authority's mutate.
    return block(stored)
}
