/*
 * Forwards a broadcast message event to the coordinator's handleBroadcastMessageEvent and adds
 * nothing else.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatOutboxBroadcastMessageEvent

internal suspend fun ChatOutboxUiCoordinator.broadcastOutboxMessagesSummary2(
    event: ChatOutboxBroadcastMessageEvent
) {
    handleBroadcastMessageEvent(event)
}
