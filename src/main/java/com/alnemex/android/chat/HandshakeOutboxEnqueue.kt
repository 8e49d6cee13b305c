/*
 * Records an outbound handshake locally and queues its encrypted transport form for sending, all
 * inside one mutate call on the process-owned send authority. The steps run in a fixed order:
 * admission check, local message row, outbox entry, then conversation upsert. The local row keeps
 * the readable handshake JSON, while the outbox holds the hex built from it elsewhere.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

internal class HandshakeOutboxEnqueue(
    private val authority: ProcessOwnedSendAuthority,
    private val chatSendUseCase: ChatSendUseCase,
    private val database: AlneMexDatabase,
    private val durableConversation: ConversationEntity,
    private val expectedOwner: ProcessOwnedSendExpectedOwner,
    private val storedWallet: StoredWallet,
    private val handshakeJson: String,
    private val createdAtMillis: Long,
    private val transportPayloadHex: String,
) {
    /**
     * The mutate block is labelled direct_handshake_local_enqueue, and its result is the outbox
     * entity, which goes back to the caller.
     */
    suspend operator fun invoke(): OutboxMessageEntity =
        authority.mutate("direct_handshake_local_enqueue") {
            // Admission is checked before any write, with an empty payload and local tracking.
            chatSendUseCase.requireDirectSendAdmission(
                database = database,
                conversation = durableConversation,
                normalizedPayload = "",
                reservation = null,
                expectedOwner = expectedOwner,
                trackLocally = true,
                controlCreatedAtMillis = null,
            )
        // The message row stores the plain handshake JSON as alnemex/handshake, while the outbox
        // row below stores the encrypted hex as kasia/handshake-v1. Both rows share
        // createdAtMillis.
        chatSendUseCase.messageRepository.insertMessage(
            conversationId = durableConversation.id,
            senderAddress = storedWallet.address,
            payload = handshakeJson,
            payloadType = "alnemex/handshake",
            direction = "outbound",
            createdAtMillis = createdAtMillis,
        )
        // The payload pairs the transport hex with ChatSendUseCase.handshakeAmountSompi as the
        // recipient amount, so every queued handshake carries that same fixed amount.
        chatSendUseCase.outboxRepository.enqueueEncryptedPayload(
            conversationId = durableConversation.id,
            peerAddress = durableConversation.peerAddress,
            payload = chatSendUseCase.recipientOutboxPayload(
                transportPayloadHex = transportPayloadHex,
                recipientAmountSompi = ChatSendUseCase.handshakeAmountSompi,
            ),
            payloadType = "kasia/handshake-v1",
            createdAtMillis = createdAtMillis,
        ).also {
            // Runs only after enqueue returns. It moves the conversation's last message time to the
            // enqueue time; the outbox entity is still returned.
            chatSendUseCase.conversationRepository.upsertConversation(
                id = durableConversation.id,
                peerAddress = durableConversation.peerAddress,
                alias = durableConversation.alias,
                createdAtMillis = durableConversation.createdAtMillis,
                lastMessageAtMillis = createdAtMillis,
            )
        }
    }
}
