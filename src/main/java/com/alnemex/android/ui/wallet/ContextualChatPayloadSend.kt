package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Queues one contextual chat payload for the conversation, reports the outbox row through
 * onQueued, then broadcasts it in the background; the queued row is returned at once.
 */
internal suspend fun sendContextualChatPayload(
    chatSendUseCase: ChatSendUseCase,
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    conversation: ConversationEntity,
    payload: String,
    allowUserInteractionForCapture: Boolean = true,
    onQueued: suspend (OutboxMessageEntity) -> Unit = {},
): OutboxMessageEntity {
    val enqueued = chatSendUseCase.enqueueContextualPayload(conversation = conversation, payload = payload)
    onQueued(enqueued.outboxMessage)
    scope.launch {
        chatOutboxUiCoordinator.broadcastOutboxMessages(listOf(enqueued.outboxMessage), enqueued.wallet)
    }
    return enqueued.outboxMessage
}
