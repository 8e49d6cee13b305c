/*
 * Bundles the chat send dependencies once, so callers can send a contextual payload to a
 * conversation with only per-call arguments.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.CoroutineScope

internal class MarkDisplayedReceiptsPayloadSender(
    private val chatSendUseCase: ChatSendUseCase,
    private val context: Context,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val chatOutboxUiCoordinator: ChatOutboxUiCoordinator
) {
    /**
     * Passes the conversation, payload, capture flag and queued callback along with the stored
     * dependencies, and returns the outbox entity that sendContextualChatPayload produces;
     * onQueued is forwarded unchanged, so sendContextualChatPayload decides when it runs.
     */
    suspend operator fun invoke(
        conversation: ConversationEntity,
        payload: String,
        allowUserInteractionForCapture: Boolean,
        onQueued: suspend (OutboxMessageEntity) -> Unit
    ): OutboxMessageEntity {
        return sendContextualChatPayload(
            chatSendUseCase = chatSendUseCase,
            context = context,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            chatOutboxUiCoordinator = chatOutboxUiCoordinator,
            conversation = conversation,
            payload = payload,
            allowUserInteractionForCapture = allowUserInteractionForCapture,
            onQueued = onQueued
        )
    }
}
