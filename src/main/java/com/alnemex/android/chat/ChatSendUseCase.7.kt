package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatSendUseCase(
    private val walletRepository: WalletRepository,
    private val conversationRepository: ConversationRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {

    // Sends a "refresh" open request to the peer's contact request inbox and
    // records the request locally as an accepted outgoing one.
    suspend fun enqueueContactRefresh(
        conversation: ConversationEntity,
        requesterDisplayName: String?,
        requesterDomain: String?,
        requesterBio: String?,
        localeIdentifier: String?
    ): EnqueuedContactRequestAction {
        // Reading the wallet runs on the IO dispatcher. With no stored wallet this throws
        // IllegalStateException before anything is sent.
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        // One timestamp serves the payload and both stored times, so the sent request and the
        // local record agree exactly.
        val now = nowMillis()
        val pairKey = ContactRequestPayloadCodec.pairKey(wallet.address, conversation.peerAddress)
        val openPayload = ContactRequestPayloadCodec.buildOpen(
            pairKey = pairKey,
            ownerAddress = wallet.address,
            peerAddress = conversation.peerAddress,
            requesterDomain = requesterDomain,
            requesterDisplayName = requesterDisplayName,
            requesterBio = requesterBio,
            requesterLocale = localeIdentifier,
            nowMillis = now,
            reason = "refresh"
        )
        val inboxAlias = ContextualAliasPolicy.contactRequestInboxAlias(conversation.peerAddress)
        // requiresDirectChat is false and the payload targets the peer's contact request inbox
        // alias rather than the conversation's direct chat.
        val enqueued = enqueueContextualPayload(
            conversation = conversation,
            payload = openPayload,
            requiresDirectChat = false,
            requestedToAlias = inboxAlias
        )
        // When no repository is given, nothing is recorded locally and the request is still sent.
        // The stored display name is the conversation alias, falling back to the peer address, not
        // requesterDisplayName.
        contactRequestRepository?.upsert(
            pairKey = pairKey,
            ownerAddress = wallet.address,
            peerAddress = conversation.peerAddress,
            requesterAddress = conversation.peerAddress,
            direction = ContactRequestDirection.Outgoing,
            status = ContactRequestStatus.Accepted,
            requesterDomain = requesterDomain,
            requesterDisplayName = conversation.alias ?: conversation.peerAddress,
            requesterBio = requesterBio,
            createdAtMillis = now,
            updatedAtMillis = now,
            autoReaddPolicy = true
        )
        // This writes back the conversation's existing fields unchanged.
        conversationRepository.upsertConversation(
            id = conversation.id,
            peerAddress = conversation.peerAddress,
            alias = conversation.alias,
            createdAtMillis = conversation.createdAtMillis,
            lastMessageAtMillis = conversation.lastMessageAtMillis
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueued.outboxMessage),
            wallet = wallet
        )
    }

}
