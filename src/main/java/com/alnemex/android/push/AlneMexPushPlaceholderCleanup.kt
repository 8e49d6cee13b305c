/*
 * Removes placeholder conversations and their contacts left by push handling: local tombstones are
 * purged first, then each conversation that has messages but no created-at maximum, and whose peer
 * is not trusted, is deleted. Its contact goes too unless something still ties it to the peer. All
 * deletions skip tombstones, and the counts are summed into the result.
 */
package com.alnemex.android.push

import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase

object AlneMexPushPlaceholderCleanup {
    suspend fun run(database: AlneMexDatabase): AlneMexPushPlaceholderCleanupResult {
        val contactRepository = ContactRepository(database)
        val conversationRepository = ConversationRepository(database)
        val trustedPeers = AlneMexPushPeerTrust.trustedPeerAddresses(database)
        // Peers of accepted contact requests are normalized the same way as conversation peers, so
        // the set lookup later matches regardless of address formatting.
        val acceptedRequestPeers = database.contactRequestDao().listRequests().mapNotNull { request ->
            if (ContactRequestStatus.canonical(request.status) == ContactRequestStatus.Accepted) {
                AlneMexPushPeerTrust.normalizeAddress(request.peerAddress)
            } else {
                null
            }
        }.toHashSet()
        val conversations = database.conversationDao().listConversations()

        // The counts from purging tombstoned rows seed the running totals that the loop adds to.
        var deletedConversations = database.conversationDao().deleteLocallyTombstoned()
        var deletedContacts = database.contactDao().deleteLocallyTombstoned()
        conversations.forEach { conversation ->
            val peer = AlneMexPushPeerTrust.normalizeAddress(conversation.peerAddress)
            // Empty conversations are kept; only those with messages whose max-created-at query
            // yields null count as placeholders.
            if (database.messageDao().countForConversation(conversation.id) == 0) return@forEach
            if (database.messageDao().maxCreatedAtMillisForConversation(conversation.id) != null) return@forEach
            if (peer in trustedPeers) return@forEach
            deletedConversations += conversationRepository.deleteConversation(conversation.id, recordTombstone = false)

            // The contact is kept while any other conversation with the same peer still has timestamped messages.
            var peerStillHasMessages = false
            // The list is read again after the delete, so it reflects the current rows.
            for (other in database.conversationDao().listConversations()) {
                if (AlneMexPushPeerTrust.normalizeAddress(other.peerAddress) == peer &&
                    database.messageDao().maxCreatedAtMillisForConversation(other.id) != null
                ) {
                    peerStillHasMessages = true
                    break
                }
            }

            // The raw stored address is tried before its normalized form.
            val contact = database.contactDao().get(conversation.peerAddress) ?: database.contactDao().get(peer)
            val endpointWasVerified = peer in acceptedRequestPeers
            // Any one of these four conditions keeps the contact.
            if (peerStillHasMessages || endpointWasVerified || contact == null ||
                AlneMexPushPeerTrust.hasProtectedLocalContactData(contact)
            ) {
                return@forEach
            }
            deletedContacts += contactRepository.deleteContact(contact.address, recordTombstone = false)
        }

        return AlneMexPushPlaceholderCleanupResult(
            conversationsRemoved = deletedConversations,
            contactsRemoved = deletedContacts,
        )
    }
}
