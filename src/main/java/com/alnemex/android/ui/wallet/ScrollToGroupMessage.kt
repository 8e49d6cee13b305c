/*
 * Moves the group timeline to a chosen message, loading older history when needed. A message
 * already indexed in the timeline is revealed at once: bottom-follow is switched off and the
 * target id is published with a bumped generation. Otherwise, the oldest message across the target
 * map and the already paged older messages becomes the anchor. A coroutine then walks backward
 * page by page until the target appears, prepends every loaded page and reveals the message.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Asks the timeline to reveal [messageId]. A message not in the timeline is paged in from the
 * group's history before the oldest loaded message first; one that is not found is left alone.
 */
internal fun scrollToGroupMessage(
    groupTimelineIndexByMessageId: Map<Long, Int>,
    groupMessagesByTargetId: Map<String, GroupMessageEntity>,
    scope: CoroutineScope,
    groupBottomFollowIntentState: MutableState<Boolean>,
    replyTargetNavigationMessageIdState: MutableState<in Long>,
    replyTargetNavigationGenerationState: MutableState<Int>,
    groupRepository: GroupRepository,
    group: GroupConversationEntity,
    olderGroupMessagesState: MutableState<List<GroupMessageEntity>>,
    messageId: Long,
) {
    fun reveal() {
        groupBottomFollowIntentState.value = false
        replyTargetNavigationMessageIdState.value = messageId
        // A new generation makes a repeated reveal of the same message a new request.
        replyTargetNavigationGenerationState.value += 1
    }
    if (messageId in groupTimelineIndexByMessageId) {
        reveal()
        return
    }
    // Oldest means smallest createdAtMillis, with ties broken by id; with no messages at all there
    // is no anchor and the call does nothing.
    val anchor = (groupMessagesByTargetId.values + olderGroupMessagesState.value)
        .minWithOrNull(compareBy<GroupMessageEntity> { it.createdAtMillis }.thenBy { it.id })
        ?: return
    scope.launch {
        var oldest = anchor
        val loaded = ArrayList<GroupMessageEntity>()
        while (true) {
            val page = groupRepository.messagesBefore(group.groupId, oldest, GROUP_HISTORY_PAGE_SIZE)
            // An empty page means history ran out before the target appeared, so the loaded pages
            // are discarded and no reveal happens.
            if (page.isEmpty()) return@launch
            // Inserting each page at index 0 keeps the newer pages fetched earlier after it.
            loaded.addAll(0, page)
            if (page.any { it.id == messageId }) break
            // The next query continues before this page's first entry; for example, a target 250
            // messages back takes three pages of 100.
            oldest = page.first()
        }
        // All loaded pages are prepended without filtering out ids that are already present.
        olderGroupMessagesState.value = loaded + olderGroupMessagesState.value
        reveal()
    }
}
