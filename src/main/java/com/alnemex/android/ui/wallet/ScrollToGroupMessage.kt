package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards a message id, together with every map and state given at construction, to
 * scrollToGroupMessage. The maps are held as given, so build a new instance when they change.
 */
private class ScrollToGroupMessage(
    private val groupTimelineIndexByMessageId: Map<Long, Int>,
    private val groupMessagesByTargetId: Map<String, GroupMessageEntity>,
    private val scope: CoroutineScope,
    private val groupBottomFollowIntentState: MutableState<Boolean>,
    private val replyTargetNavigationMessageIdState: MutableState<Long>,
    private val replyTargetNavigationGenerationState: MutableState<Int>,
    private val groupRepository: GroupRepository,
    private val group: GroupConversationEntity,
    private val olderGroupMessagesState: MutableState<List<GroupMessageEntity>>
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        scrollToGroupMessage(
            groupTimelineIndexByMessageId,
            groupMessagesByTargetId,
            scope,
            groupBottomFollowIntentState,
            replyTargetNavigationMessageIdState,
            replyTargetNavigationGenerationState,
            groupRepository,
            group,
            olderGroupMessagesState,
            messageId
        )
    }
}
