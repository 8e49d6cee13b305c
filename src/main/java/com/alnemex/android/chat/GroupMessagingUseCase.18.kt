package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabase
import java.security.MessageDigest
import java.util.Locale

class GroupMessagingUseCase(
    private val database: AlneMexDatabase,
    private val contactPreferencesStore: ContactChatPreferencesStore,
) {
    private suspend fun enqueuePayloadForRecipients(
        payload: String,
        recipients: List<String>,
        createdAtMillis: Long,
    ): EnqueuedGroupAction {
        val cleanRecipients = normalizedGroupAddresses(recipients)
        // The binding is required before the empty check, so even an empty recipient list fails
        // without a group account 0 binding.
        val groupIdentity = requireGroupAccount0Binding()
        if (cleanRecipients.isEmpty()) {
            return EnqueuedGroupAction(emptyList(), loadWallet(groupIdentity))
        }
        // Peer operations wrap the send authority, which is acquired next. The binding is then
        // read again, so the batch fails with group_account0_binding_changed if the route changed
        // while waiting.
        return DirectChatPeerAuthorityRuntime.withPeerOperations(cleanRecipients) {
            // The send authority is held for the whole batch and released afterwards.
            ProcessOwnedSendAuthority.acquire(database, groupIdentity.address).use { authority ->
                check(requireGroupAccount0Binding().route == groupIdentity.route) {
                    "group_account0_binding_changed"
                }
                // Each enqueued payload is pinned to the wallet address, binding hash and revision
                // held by this authority token.
                val expectedOwner = ProcessOwnedSendExpectedOwner(
                    authority.token.walletAddress,
                    authority.token.walletBindingHash,
                    authority.token.walletRevision,
                )
                enqueuePayloadForRecipientsPinned(payload, cleanRecipients, createdAtMillis, expectedOwner, authority)
            }
        }
    }

    private suspend fun enqueuePayloadForRecipientsPinned(
        payload: String,
        recipients: List<String>,
        createdAtMillis: Long,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        sendAuthority: ProcessOwnedSendAuthority,
    ): EnqueuedGroupAction {
        val cleanRecipients = normalizedGroupAddresses(recipients)
        require(cleanRecipients.isNotEmpty()) { "Keine Gruppenempfaenger." }
        val outboxMessages = mutableListOf<OutboxMessageEntity>()
        var wallet: StoredWallet? = null
        cleanRecipients.forEach { recipient ->
            val enqueued = withAdmittedGroupTransportConversation(recipient, createdAtMillis, sendAuthority) { conversation ->
                enqueueContextualChatPayload(conversation, payload, expectedOwner)
            }
            outboxMessages.add(enqueued.outboxMessage)
            // The returned wallet is the one from the last recipient enqueued.
            wallet = enqueued.wallet
        }
        // This cannot be null once the non-empty require above has passed.
        val sendWallet = checkNotNull(wallet) { "Keine Gruppenempfaenger." }
        return EnqueuedGroupAction(outboxMessages, sendWallet)
    }

    private suspend fun <T> withAdmittedGroupTransportConversation(
        recipient: String,
        createdAtMillis: Long,
        sendAuthority: ProcessOwnedSendAuthority? = null,
        block: suspend (ConversationEntity) -> T,
    ): T {
        // This must match the normalization in groupTransportConversationId so one peer always
        // maps to one conversation id.
        val peerAddress = recipient.trim().lowercase(Locale.US)
        require(peerAddress.isNotEmpty()) { "group_transport_peer_missing" }
        // The per-peer operation stays held while the conversation is ensured and the block runs.
        return DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
            val conversation = groupTransportConversation(peerAddress, createdAtMillis)
            ensureGroupTransportConversation(conversation, sendAuthority)
            block(conversation)
        }
    }

    private fun requireAlneMexCapable(addresses: List<String>) {
        val unsupported = normalizedGroupAddresses(addresses).filter { address ->
            !AlneMexGroupCapabilityPolicy.canReceiveGroupPayloads(contactPreferencesStore.load(address))
        }
        require(unsupported.isEmpty()) {
            "Gruppen unterstuetzen aktuell nur erkannte AlneMex-Kontakte: " +
                unsupported.joinToString { compactAddress(it) }
        }
    }

    private suspend fun requireConnectedGroupCandidates(addresses: List<String>) {
        val repository = ContactRepository(database)
        GroupContactAdmissionPolicy.requireConnected(addresses) { address -> repository.isConnected(address) }
    }

    fun groupTransportConversation(peerAddress: String, createdAtMillis: Long): ConversationEntity =
        ConversationEntity(groupTransportConversationId(peerAddress), peerAddress, "Group transport", createdAtMillis, null)

    // Stable id derived from the first 24 hex characters of the SHA-256 of the normalized address.
    private fun groupTransportConversationId(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.trim().lowercase(Locale.US).toByteArray(Charsets.UTF_8))
        // A SHA-256 digest gives 64 hex characters, of which 24 (12 bytes) are kept, making a
        // 40-character id.
        return "group_transport_" + digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    private fun compactAddress(address: String): String {
        val value = address.removePrefix("kaspa:")
        // Values of 18 characters or fewer are kept whole. Longer values become 8 + "..." + 8,
        // which is 19 characters.
        if (value.length <= 18) return value
        return value.take(8) + "..." + value.takeLast(8)
    }

    companion object
}
