/*
 * Records the local effects of sending a group voice draft and then broadcasts the queued action.
 * It moves the own-send scroll generation forward, stores a scroll token tied to the group and the
 * tail message seen before sending, and may drop the reply target.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.db.GroupMessageEntity

internal suspend fun performGroupVoiceDraftSend(
    currentGroupId: String,
    baselineTailMessageId: Long?,
    replyToSend: GroupMessageEntity?,
    action: EnqueuedGroupAction,
    groupOwnSendScrollGeneration: MutableState<Long>,
    groupOwnSendScrollToken: MutableState<GroupOwnSendScrollToken?>,
    groupReplyTarget: MutableState<GroupMessageEntity?>,
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    // The generation is bumped before the token is built, so the token reads the new value. For
    // example, 4 becomes 5 and the token carries generation 5.
    writeGroupOwnSendScrollGeneration(groupOwnSendScrollGeneration, readGroupOwnSendScrollGeneration(groupOwnSendScrollGeneration) + 1L)
    writeGroupOwnSendScrollToken(
        groupOwnSendScrollToken,
        GroupOwnSendScrollToken(
            groupId = currentGroupId,
            generation = readGroupOwnSendScrollGeneration(groupOwnSendScrollGeneration),
            baselineTailMessageId = baselineTailMessageId
        )
    )
    val currentReplyTarget = readGroupReplyTarget(groupReplyTarget)
    // The reply target is cleared only if it still has the same id as the reply that was sent. A
    // target changed in the meantime is kept. When both are null, the ids match and null is simply
    // written again.
    if (currentReplyTarget?.id == replyToSend?.id) {
        writeGroupReplyTarget(groupReplyTarget, null)
    }
    // The broadcast comes last, after the scroll and reply state have been updated.
    broadcastGroupAction(
        contentOutboxBroadcastUseCase,
        groupActionStatus,
        groupChatStatusByGroupId,
        action
    )
}
