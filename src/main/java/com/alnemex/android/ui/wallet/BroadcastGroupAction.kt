package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction

/**
 * Broadcasts the outbox rows that a group action enqueued. Progress and the final text go to the
 * group's chat status, or to the generic group action status when the action names no group. Runs
 * on the caller's context, since it writes Compose state; a failure is thrown to the caller.
 */
internal suspend fun broadcastGroupAction(
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase?,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
    action: EnqueuedGroupAction?,
) {
    if (contentOutboxBroadcastUseCase == null || action == null || action.outboxMessages.isEmpty()) return
    val groupId = action.group?.groupId
    val report: (String) -> Unit = { text ->
        if (groupId != null) setGroupChatStatus(groupChatStatusByGroupId, groupId, text) else groupActionStatus.value = text
    }
    val summary = contentOutboxBroadcastUseCase.broadcast(action.outboxMessages, action.wallet, onStatus = report)
    report(summary.finalStatus)
}
