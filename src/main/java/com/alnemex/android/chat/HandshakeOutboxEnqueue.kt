package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity

private class HandshakeOutboxEnqueue(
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
     * All four steps run inside one authority mutation under a single label.
     */
    suspend operator fun invoke(): OutboxMessageEntity =
        authority.mutate("direct_handshake_local_enqueue") {
            // Admission is checked before any write, with empty text and markHandshakeSent = true.
            chatSendUseCase.requireDirectSendAdmission(
                database = database,
                conversation = durableConversation,
                text = "",
                maxInboundWalletSequence = null,
                expectedOwner = expectedOwner,
                markHandshakeSent = true,
                editOfClientMessageId = null,
            )
        // The local message keeps the plaintext handshake JSON, while the outbox gets the
        // encrypted hex.
        chatSendUseCase.messageRepository.upsertMessage(
            conversationId = durableConversation.id,
            senderAddress = storedWallet.address,
            text = handshakeJson,
            type = "alnemex/handshake",
            direction = "outbound",
            createdAtMillis = createdAtMillis,
        )
        chatSendUseCase.outboxRepository.enqueueEncryptedPayload(
            conversationId = durableConversation.id,
            recipientAddress = durableConversation.peerAddress,
            payloadHex = chatSendUseCase.recipientOutboxPayload(
                transportPayloadHex = transportPayloadHex,
                amountSompi = ChatSendUseCase.handshakeAmountSompi,
            ),
            type = "kasia/handshake-v1",
            createdAtMillis = createdAtMillis,
        ).also {
            // Runs only after enqueue returns. It sets handshakeSent to false and moves
            // updatedAtMillis to the enqueue time; the outbox entity is still returned.
            chatSendUseCase.conversationRepository.upsertConversation(
                id = durableConversation.id,
                peerAddress = durableConversation.peerAddress,
                alias = durableConversation.alias,
                createdAtMillis = durableConversation.createdAtMillis,
                updatedAtMillis = createdAtMillis,
                handshakeSent = false,
            )
        }
    }
}
