package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatSendUseCase(
    private val walletRepository: WalletRepository,
    private val messageRepository: MessageRepository,
    private val conversationRepository: ConversationRepository,
    private val contactRequestRepository: ContactRequestRepository? = null,
) {
    /**
     * Builds the response payload without writing anything. The caller passes the result to
     * persistContactRequestDecision, so nothing is stored if building fails.
     */
    suspend fun prepareContactRequestDecision(
        request: ContactRequestEntity,
        status: ContactRequestStatus,
        respondedAtMillis: Long,
        walletOverride: StoredWallet? = null,
    ): PreparedContactRequestDecision {
        // Only a pending incoming request can be answered, and only with Accepted or Rejected.
        // Each violation throws IllegalArgumentException before any wallet work.
        require(request.direction == ContactRequestDirection.Incoming.value) {
            "Nur eingehende Anfragen koennen beantwortet werden."
        }
        require(request.status == ContactRequestStatus.Pending.value) {
            "Anfrage ist nicht mehr offen."
        }
        require(status == ContactRequestStatus.Accepted || status == ContactRequestStatus.Rejected) {
            "Kontaktanfrage kann nur angenommen oder abgelehnt werden."
        }
        // A supplied walletOverride skips the IO load. If neither source yields a wallet, this
        // throws IllegalStateException.
        val selectedWallet = walletOverride
            ?: withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() }
            ?: error("Wallet fehlt.")
        val payload = ContactRequestPayloadCodec.buildResponse(
            request.requestKey,
            request.requesterAddress,
            selectedWallet.address,
            status.value,
            respondedAtMillis,
        )
        return PreparedContactRequestDecision(
            payload = payload,
            wallet = selectedWallet,
            status = status,
            respondedAtMillis = respondedAtMillis,
        )
    }

    suspend fun persistContactRequestDecision(
        conversation: ConversationEntity,
        request: ContactRequestEntity,
        decision: PreparedContactRequestDecision,
    ) {
        // Without a contact request repository nothing is stored, savedRequest stays null, and the
        // alias below falls back to the conversation's.
        val savedRequest = contactRequestRepository?.upsert(
            request.copy(
                status = decision.status.value,
                respondedAtMillis = decision.respondedAtMillis,
                updatedAtMillis = decision.respondedAtMillis,
                unread = false,
                lastError = null,
            ),
            true,
        )
        // A rejection only updates the request record. The conversation and the peer's outgoing
        // requests stay as they are.
        if (decision.status == ContactRequestStatus.Accepted) {
            markCrossedPendingContactRequestsAccepted(
                peerAddress = conversation.peerAddress,
                respondedAtMillis = decision.respondedAtMillis,
            )
            // Prefer the name stored with the request over the conversation alias.
            conversationRepository.upsertConversation(
                id = conversation.id,
                peerAddress = conversation.peerAddress,
                alias = savedRequest?.displayName ?: conversation.alias,
                lastMessageTimeMillis = decision.respondedAtMillis,
            )
        }
    }

    private suspend fun isKasiaHandshakeRequest(request: ContactRequestEntity): Boolean {
        // A null or whitespace-only transaction id returns false without querying messages.
        val requestTxId = request.requestTxId?.trim().orEmpty()
        if (requestTxId.isEmpty()) {
            return false
        }
        val outbound = messageRepository.getByTxId(requestTxId) ?: return false
        return KasiaContactRequestState.isKasiaHandshakePayload(outbound.payloadType, outbound.payload)
    }

    // Our own pending outgoing requests to the same peer are settled as accepted too.
    private suspend fun markCrossedPendingContactRequestsAccepted(
        peerAddress: String,
        respondedAtMillis: Long,
    ) {
        // Without a repository there are no stored outgoing requests to settle.
        val repository = contactRequestRepository ?: return
        repository.listForPeer(peerAddress)
            .filter { it.direction == ContactRequestDirection.Outgoing.value }
            .filter { it.status == ContactRequestStatus.Pending.value }
            .forEach { pendingOutgoing ->
                repository.upsert(
                    pendingOutgoing.copy(
                        status = ContactRequestStatus.Accepted.value,
                        respondedAtMillis = pendingOutgoing.responseBlockTimeMillis ?: respondedAtMillis,
                        updatedAtMillis = respondedAtMillis,
                        unread = false,
                        lastError = null,
                    ),
                )
            }
    }

}
