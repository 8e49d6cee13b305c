package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedContextualChatPayload

internal suspend fun releaseSharedRelayGrant(
    coordinator: ChatOutboxUiCoordinator,
    enqueued: EnqueuedContextualChatPayload
) {
    // Broadcasts only this one outbox message, with announce turned off.
    coordinator.broadcastOutboxMessages(
        outboxMessages = listOf(enqueued.outboxMessage),
        wallet = enqueued.wallet,
        announce = false
    )
}
