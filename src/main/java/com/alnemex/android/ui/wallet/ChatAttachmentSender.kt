/*
 * Builds a send function that binds the chat sending dependencies once and forwards each
 * conversation, payload, flag and callback to sendContextualChatPayload, returning the outbox
 * message it produces.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.OutboxMessageEntity

import kotlinx.coroutines.CoroutineScope

/**
 * The Boolean argument is passed on as allowUserInteractionForCapture and the UI callback as
 * onQueued, whatever the lambda's own names for them suggest.
 */
private fun chatAttachmentSender(
    chatSendUseCase: ChatSendUseCase,
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
): suspend (
    ConversationEntity,
    String,
    Boolean,
    suspend (OutboxMessageEntity) -> Unit,
) -> OutboxMessageEntity = { conversation, payload, allowTemporaryKeyFallback, onQueuedForUi ->
    sendContextualChatPayload(
        chatSendUseCase = chatSendUseCase,
        context = context,
        scope = scope,
        diagnosticLogRepository = diagnosticLogRepository,
        chatOutboxUiCoordinator = chatOutboxUiCoordinator,
        conversation = conversation,
        payload = payload,
        allowUserInteractionForCapture = allowTemporaryKeyFallback,
        onQueued = onQueuedForUi,
    )
}
