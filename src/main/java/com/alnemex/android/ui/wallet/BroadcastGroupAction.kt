package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.i18n.alnemexText

/**
 * Broadcasts the outbox rows that a group action enqueued. Progress goes to the group's chat
 * status, or to the generic group action status when the action names no group. Runs on the
 * caller's context, since it writes Compose state; a failed broadcast is thrown to the caller.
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
    if (summary.finalStatus == "failed") error("group_action_broadcast_failed")
    // The progress text goes once the rows are out; callers then set their own final text.
    if (groupId != null) setGroupChatStatus(groupChatStatusByGroupId, groupId, null) else groupActionStatus.value = alnemexText("Gesendet")
}
