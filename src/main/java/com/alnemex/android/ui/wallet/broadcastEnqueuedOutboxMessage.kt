/*
 * Broadcasts one enqueued contextual chat message right away for its wallet, with the inbound
 * quiet-window deferral turned off.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContextualChatPayload

private suspend fun broadcastEnqueuedOutboxMessage(
    coordinator: ChatOutboxUiCoordinator,
    enqueued: EnqueuedContextualChatPayload
) = coordinator.broadcastOutboxMessages(
    messages = listOf(enqueued.outboxMessage),
    wallet = enqueued.wallet,
    deferForInboundQuietWindow = false
)
