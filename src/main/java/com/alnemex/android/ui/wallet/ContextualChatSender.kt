/*
 * Wraps the contextual chat send as a callable object. The send use case, Android context,
 * coroutine scope, diagnostic log and outbox UI coordinator are bound once, so callers supply only
 * a conversation and its text.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.OutboxMessageEntity
import kotlinx.coroutines.CoroutineScope

private class ContextualChatSender(
    private val chatSendUseCase: ChatSendUseCase,
    private val context: Context,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val chatOutboxUiCoordinator: ChatOutboxUiCoordinator
) {
    /**
     * Suspends until sendContextualChatPayload finishes and returns the outbox entity it produces;
     * the text is passed through unchanged as the payload.
     */
    suspend operator fun invoke(
        conversation: ConversationEntity,
        text: String
    ): OutboxMessageEntity {
        return sendContextualChatPayload(
            chatSendUseCase = chatSendUseCase,
            context = context,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            chatOutboxUiCoordinator = chatOutboxUiCoordinator,
            conversation = conversation,
            payload = text
        )
    }
}
