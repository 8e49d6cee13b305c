/*
 * Queues a handshake for a conversation, as a response when a pending contact request is given,
 * then records, logs and broadcasts it. The outbox entry is created first, and only afterwards is
 * the request upserted as accepted on the IO dispatcher. A diagnostic is then logged with the
 * outbox message id, and the broadcast is launched on the given scope without being awaited.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun enqueueHandshakeRequestFromChat(
    chatSendUseCase: ChatSendUseCase,
    conversation: ConversationEntity,
    contactRequest: ContactRequestEntity?,
    appDiagnostic: (
        level: String,
        tag: String,
        message: String,
        conversationId: String?,
        messageId: Long?,
        packetId: String?,
        metadata: String?
    ) -> Unit,
    scope: CoroutineScope,
    contactRequestRepository: ContactRequestRepository,
    chatOutboxUiCoordinator: ChatOutboxUiCoordinator
) {
    // A non-null contactRequest alone is what makes this handshake a response rather than a new
    // request.
    val contextual = chatSendUseCase.enqueueHandshake(
        conversation = conversation,
        isResponse = contactRequest != null
    )
    if (contactRequest != null) {
        val now = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            // Answering a pending request marks it accepted at the same instant
            contactRequestRepository.upsert(
                contactRequest.copy(
                    status = ContactRequestStatus.Accepted.value,
                    responseBlockTimeMillis = now,
                    updatedAtMillis = now,
                )
            )
        }
    }
    // The message text separates responses from new requests, and packetId is always passed as
    // null here.
    appDiagnostic(
        "INFO",
        "chat",
        if (contactRequest != null) "handshake_response_outbox_enqueued" else "handshake_outbox_enqueued",
        conversation.id,
        contextual.outboxMessage.id,
        null,
        "payloadType=${contextual.outboxMessage.payloadType}"
    )
    // The function returns once this is launched, so the broadcast's outcome is not reported to
    // the caller and depends on scope staying active.
    scope.launch {
        chatOutboxUiCoordinator.broadcastOutboxMessages(
            listOf(contextual.outboxMessage),
            contextual.wallet,
            false
        )
    }
}
