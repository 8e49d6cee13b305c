package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContextualChatPayload

internal suspend fun releaseSharedRelayGrant(
    coordinator: ChatOutboxUiCoordinator,
    enqueued: EnqueuedContextualChatPayload
) {
    // Broadcasts only this one outbox message, without waiting for the inbound quiet window.
    coordinator.broadcastOutboxMessages(
        messages = listOf(enqueued.outboxMessage),
        wallet = enqueued.wallet,
        deferForInboundQuietWindow = false
    )
}
