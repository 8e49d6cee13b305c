/*
 * Wraps broadcastGroupAction as a callable object that holds the outbox broadcast use case and
 * both status states, so callers pass only the enqueued action.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction

internal class BroadcastGroupActionFunction(
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val groupActionStatus: MutableState<String>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
    suspend operator fun invoke(action: EnqueuedGroupAction): Unit =
        broadcastGroupAction(contentOutboxBroadcastUseCase, groupActionStatus, groupChatStatusByGroupId, action)
}
