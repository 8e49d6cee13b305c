package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Accepts or rejects incoming contact requests and queues the resulting chat payloads.
class ChatSendUseCase constructor(
    private val walletRepository: WalletRepository,
    private val conversationRepository: ConversationRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun enqueueAcceptContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
        responderDisplayName: String,
        localeIdentifier: String,
    ): EnqueuedContactRequestAction {
        // Both preconditions throw IllegalArgumentException before anything is loaded, queued or
        // stored, so a rejected call leaves no side effects.
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen angenommen werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        // The wallet is read on the IO dispatcher; a missing wallet fails here, before any payload
        // is queued.
        val wallet = withContext(Dispatchers.IO) {
            walletRepository.loadStoredWallet()
        } ?: error("Wallet fehlt.")
        // This single timestamp is reused for the request's response time, its update time and the
        // conversation's update time, so all of them match.
        val respondedAtMillis = nowMillis()
        val usesKasiaHandshake = isKasiaHandshakeRequest(request)
        if (!usesKasiaHandshake) {
            val decision = prepareContactRequestDecision(
                request = request,
                status = ContactRequestStatus.Accepted,
                respondedAtMillis = respondedAtMillis,
                walletOverride = wallet,
            )
            // The response is queued before the decision is stored; if queuing throws, the request
            // stays pending and can be retried.
            val enqueuedResponse = enqueueContextualPayload(
                conversation = conversation,
                payloadText = decision.payload,
                preserveOrder = false,
                recipientAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.requesterAddress),
            )
            persistContactRequestDecision(
                conversation = conversation,
                request = request,
                decision = decision,
            )
            return EnqueuedContactRequestAction(
                outboxMessages = listOf(enqueuedResponse.outboxMessage),
                wallet = wallet,
            )
        }
        // Kasia handshake requests are answered with a handshake response instead of a decision payload.
        val enqueuedResponse = enqueueHandshake(
            conversation = conversation,
            isResponse = true,
        )
        // Without a contact request repository, no request row is updated and the alias falls back
        // to the conversation's.
        val updatedRequest = contactRequestRepository?.upsert(
            request.copy(
                status = ContactRequestStatus.Accepted.value,
                respondedAtMillis = respondedAtMillis,
                updatedAtMillis = respondedAtMillis,
                shouldNotify = false,
                notifiedAtMillis = null,
            ),
            shouldNotify = true,
        )
        // This uses the same timestamp so related pending requests for this peer share the
        // response time.
        markCrossedPendingContactRequestsAccepted(
            peerAddress = conversation.peerAddress,
            respondedAtMillis = respondedAtMillis,
        )
        // This falls back to the existing alias when the repository is absent or the stored
        // request has no display name.
        val updatedAlias = updatedRequest?.displayName ?: conversation.alias
        conversationRepository.upsertConversation(
            conversationId = conversation.id,
            peerAddress = conversation.peerAddress,
            alias = updatedAlias,
            updatedAtMillis = respondedAtMillis,
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueuedResponse.outboxMessage),
            wallet = wallet,
        )
    }

    suspend fun enqueueRejectContactRequest(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
    ): EnqueuedContactRequestAction {
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen abgelehnt werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        // No wallet override is passed here, so the returned wallet is the one the decision
        // resolved.
        val decision = prepareContactRequestDecision(
            request = request,
            status = ContactRequestStatus.Rejected,
            respondedAtMillis = nowMillis(),
        )
        // As with accepting, the payload is queued before the decision is persisted.
        val enqueuedResponse = enqueueContextualPayload(
            conversation = conversation,
            payloadText = decision.payload,
            preserveOrder = false,
            recipientAlias = ContextualAliasPolicy.contactRequestInboxAlias(request.requesterAddress),
        )
        persistContactRequestDecision(
            conversation = conversation,
            request = request,
            decision = decision,
        )
        return EnqueuedContactRequestAction(
            outboxMessages = listOf(enqueuedResponse.outboxMessage),
            wallet = decision.wallet,
        )
    }
}
