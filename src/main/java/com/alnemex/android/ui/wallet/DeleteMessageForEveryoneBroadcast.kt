/*
 * Wraps a one-shot coroutine body that hands a single queued outbox message and its wallet to the
 * outbox coordinator for broadcast, with the third flag false.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContextualChatPayload
import kotlinx.coroutines.CoroutineScope

internal class DeleteMessageForEveryoneBroadcast(
    private val coordinator: ChatOutboxUiCoordinator,
    private val enqueued: EnqueuedContextualChatPayload,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        coordinator.broadcastOutboxMessages(listOf(enqueued.outboxMessage), enqueued.wallet, false)
    }
}
