/*
 * Broadcasts the one outbox message of an enqueued contextual payload through the coordinator,
 * passing its wallet and a false flag.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContextualChatPayload

internal suspend fun broadcastPaymentDraftOutbox(
    chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    contextual: EnqueuedContextualChatPayload
) {
    chatOutboxUiCoordinator.broadcastOutboxMessages(
        listOf(contextual.outboxMessage),
        contextual.wallet,
        false
    )
}
