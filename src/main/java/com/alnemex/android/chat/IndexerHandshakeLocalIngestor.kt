package com.alnemex.android.chat

import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletRepository
import java.security.MessageDigest

class IndexerHandshakeLocalIngestor(
    private val contactRepository: ContactRepository,
    private val contactRequestRepository: ContactRequestRepository,
    private val conversationRepository: ConversationRepository,
    private val messageRepository: MessageRepository,
    private val walletRepository: WalletRepository,
    private val contactPreferencesStore: ContactChatPreferencesStore? = null
) {
    /**
     * Returns 1 only when a placeholder row was added or replaced, otherwise 0. Nothing is written
     * when binding fails or the repository refuses preparation.
     */
    suspend fun ingest(
        handshake: IndexerHandshake,
        walletAddress: String,
        direction: String,
        expectedPeerAddress: String? = null
    ): Int {
        val bound = IndexerHandshakeBindingPolicy.bind(
            handshake = handshake,
            localWalletAddress = walletAddress,
            direction = direction,
            expectedPeer = expectedPeerAddress
        ) ?: return 0
        val normalizedHandshake = bound.handshake
        val normalizedDirection = bound.direction.wireValue
        val normalizedWallet = bound.walletAddress
        val counterparty = bound.peerAddress
        val conversationId = conversationIdForAddress(counterparty)
        val timestamp = normalizedHandshake.blockTime.blockTimeToMillis()
        val senderAddress = if (bound.direction == IndexerHandshakeDirection.Outbound) {
            normalizedWallet
        } else {
            counterparty
        }

        val preparation = messageRepository.prepareAuthoritativeIndexerHandshake(
            txId = normalizedHandshake.txId,
            conversationId = conversationId,
            senderAddress = senderAddress,
            direction = normalizedDirection
        )
        if (!preparation.allowed) return 0

        // A row that was rehomed from a control row is not reused as this handshake's earlier
        // text. Classification below still sees the previous message either way.
        val existing = preparation.previousMessage?.takeUnless { preparation.rehomedControlRow }
        // Only inbound payloads are decrypted, so outbound plaintext is always null. The outbound
        // placeholder then falls back to the earlier payload, then to the default text.
        val decrypted = if (normalizedDirection == "inbound") {
            walletRepository.decryptKasiaPayload(normalizedHandshake.messagePayload)
        } else {
            null
        }
        val handshakeAlias = decrypted?.alias?.takeIf { it.isNotBlank() }
        // The signal is recorded before classification, so it is kept even when no contact request
        // is written below.
        if (normalizedDirection == "inbound") {
            contactPreferencesStore?.markKasiaSignal(
                walletAddress = counterparty,
                alias = handshakeAlias,
                observedAtMillis = timestamp,
                protocol = "handshake"
            )
        }

        val handshakePlaceholder = existing?.payload?.takeIf { it.isNotBlank() }

        val requestClassification = KasiaContactRequestState.classificationForAuthoritativeIngest(
            direction = normalizedDirection,
            plaintext = decrypted?.plaintext,
            existingPayloadType = preparation.previousMessage?.payloadType,
            existingPayload = preparation.previousMessage?.payload
        )
        val isResponse = requestClassification == KasiaHandshakeRequestClassification.Response

        contactRepository.upsertContact(
            walletAddress = counterparty,
            alias = handshakeAlias,
            isResponse = isResponse
        )

        conversationRepository.upsertConversation(
            id = conversationId,
            peerAddress = counterparty,
            peerAlias = handshakeAlias,
            lastMessageAt = timestamp,
            isResponse = isResponse
        )

        val messageId = normalizedHandshake.txId
        val placeholder = messageRepository.addOrReplacePushPlaceholder(
            conversationId = conversationId,
            senderAddress = senderAddress,
            messageId = messageId,
            placeholderPayload = if (normalizedDirection == "outbound") {
                decrypted?.plaintext?.takeIf { it.isNotBlank() } ?: handshakePlaceholder
                    ?: alnemexText("Handshake gesendet")
            } else {
                decrypted?.plaintext?.takeIf { it.isNotBlank() } ?: alnemexText("Handshake-Anfrage")
            },
            payloadType = "alnemex/indexer-handshake",
            direction = normalizedDirection,
            blockTime = timestamp
        )

        // A null classification means this is not a contact request. The message and conversation
        // are stored, but request rows stay untouched.
        if (requestClassification == null) return if (placeholder) 1 else 0

        val coords = KasiaContactRequestState.coordinatesFor(
            walletAddress = normalizedWallet,
            peerAddress = counterparty,
            direction = normalizedDirection,
            isResponse = isResponse
        )
        // Wrongly bound rows for this transaction are removed before the pair is read. Otherwise
        // the lookup could return a row that belongs to the opposite requester and target.
        contactRequestRepository.removeMisboundIndexerSourceRows(
            sourceTxId = messageId,
            requesterAddress = coords.requesterAddress,
            targetAddress = coords.targetAddress
        )
        val currentRequest = contactRequestRepository.get(
            contactRequestRepository.pairKey(coords.requesterAddress, coords.targetAddress)
        )
        val crossedAcceptedRequestIsComplete = ContactRequestStatus.canonical(currentRequest?.status.orEmpty()) ==
            ContactRequestStatus.Accepted && !currentRequest?.responseTxId.isNullOrBlank()
        // A repeated request must not downgrade a pair that is already accepted and has a response
        // transaction.
        if (!isResponse && crossedAcceptedRequestIsComplete) return if (placeholder) 1 else 0

        contactRequestRepository.upsert(
            null,
            requesterAddress = coords.requesterAddress,
            targetAddress = coords.targetAddress,
            contactAddress = counterparty,
            direction = coords.direction,
            status = coords.status,
            alias = handshakeAlias ?: counterparty,
            requestTxId = if (isResponse) currentRequest?.requestTxId else normalizedHandshake.txId,
            requestBlockTimeMillis = if (isResponse && currentRequest != null) {
                currentRequest.requestBlockTimeMillis
            } else {
                timestamp
            },
            responseTxId = if (isResponse) messageId else null,
            responseBlockTimeMillis = if (isResponse) timestamp else null,
            updatedAtMillis = timestamp,
            incrementAttempts = true
        )
        if (isResponse) {
            // A response also accepts every pending outgoing request to this peer. Response fields
            // that are already set are kept.
            markCrossedKasiaHandshakeRequestsAccepted(
                peerAddress = counterparty,
                responseTxId = messageId,
                respondedAtMillis = timestamp
            )
        }
        return if (placeholder) 1 else 0
    }

    private suspend fun markCrossedKasiaHandshakeRequestsAccepted(
        peerAddress: String,
        responseTxId: String,
        respondedAtMillis: Long
    ) {
        contactRequestRepository.listForPeer(peerAddress)
            .filter {
                it.direction == ContactRequestDirection.Outgoing.value &&
                    it.status == ContactRequestStatus.Pending.value
            }
            .forEach { request ->
                contactRequestRepository.upsert(
                    request.copy(
                        status = ContactRequestStatus.Accepted.value,
                        responseTxId = request.responseTxId ?: responseTxId,
                        responseBlockTimeMillis = request.responseBlockTimeMillis ?: respondedAtMillis,
                    )
                )
            }
    }

    // Values above this threshold are already in milliseconds; smaller ones are seconds.
    private fun Long?.blockTimeToMillis(): Long {
        return when {
            this == null -> System.currentTimeMillis()
            // For example, 1_700_000_000 seconds becomes 1_700_000_000_000 milliseconds. A missing
            // block time uses the current clock.
            this > 10_000_000_000L -> this
            else -> this * 1000L
        }
    }

    private fun conversationIdForAddress(address: String): String {
        // Trimming and lowercasing map case and whitespace variants of one address to the same
        // conversation. The id is "peer_" plus the first 24 hex characters, which is 12 digest
        // bytes.
        val bytes = MessageDigest.getInstance("SHA-256").digest(address.trim().lowercase().toByteArray())
        return "peer_" + bytes.joinToString("") { "%02x".format(it) }.take(24)
    }
}
