/*
 * Pages older group messages into view whenever a watched Int flow emits; the emitted value itself
 * is not read. The collector only proceeds once three state flags and a non-empty displayed list
 * allow it. It then hands off to loadOlderGroupHistoryPage, which holds the loading flag around
 * one repository query. That function sets the history-start flag on a short page and prepends
 * only messages not already in any known list to the shared older-messages state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.flow.FlowCollector

internal class OlderHistoryFlowCollector(
    private val displayedMessages: List<GroupMessageEntity>,
    private val didInitialScrollToNewestState: MutableState<Boolean>,
    private val isLoadingOlderMessagesState: MutableState<Boolean>,
    private val hasReachedGroupHistoryStartState: MutableState<Boolean>,
    private val allDisplayCandidateMessages: List<GroupMessageEntity>,
    private val olderGroupMessagesState: MutableState<List<GroupMessageEntity>>,
    private val messages: List<GroupMessageEntity>,
    private val database: AlneMexDatabase,
    private val group: GroupConversationEntity,
    private val groupRepository: GroupRepository
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // No paging happens until the timeline has first scrolled to the newest message.
        if (!didInitialScrollToNewestState.value) return
        // Skips while an earlier page load still has the loading flag set.
        if (isLoadingOlderMessagesState.value) return
        // Once a short page has been seen, no further queries are made.
        if (hasReachedGroupHistoryStartState.value) return
        // The first displayed message anchors the query; an empty list leaves nothing to page back
        // from.
        val oldest = displayedMessages.firstOrNull() ?: return
        loadOlderGroupHistoryPage(
            displayedMessages,
            allDisplayCandidateMessages,
            isLoadingOlderMessagesState,
            hasReachedGroupHistoryStartState,
            olderGroupMessagesState,
            messages,
            database,
            group,
            groupRepository,
            oldest
        )
    }
}

/** Messages fetched per older-history page. */
internal const val GROUP_HISTORY_PAGE_SIZE = 100

/**
 * Loads the page of messages before [oldest] and prepends the ones not yet shown to the older
 * messages. A short page marks the start of the group's history as reached.
 */
internal suspend fun loadOlderGroupHistoryPage(
    displayedMessages: List<GroupMessageEntity>,
    allDisplayCandidateMessages: List<GroupMessageEntity>,
    isLoadingOlderMessagesState: MutableState<Boolean>,
    hasReachedGroupHistoryStartState: MutableState<Boolean>,
    olderGroupMessagesState: MutableState<List<GroupMessageEntity>>,
    messages: List<GroupMessageEntity>,
    database: AlneMexDatabase,
    group: GroupConversationEntity,
    groupRepository: GroupRepository,
    oldest: GroupMessageEntity,
) {
    // Set before the query so the collector's guard sees the load as running; the finally block
    // clears it even if the query throws.
    isLoadingOlderMessagesState.value = true
    try {
        val page = groupRepository.messagesBefore(group.groupId, oldest, GROUP_HISTORY_PAGE_SIZE)
        // Example: a page of 37 messages is under 100, so history start is reached; exactly 100
        // leaves it open, and a later query may come back empty.
        if (page.size < GROUP_HISTORY_PAGE_SIZE) hasReachedGroupHistoryStartState.value = true
        // Ids from all four lists are gathered so that a message already present in any of them is
        // not added twice.
        val knownIds = (displayedMessages + allDisplayCandidateMessages + messages + olderGroupMessagesState.value)
            .mapTo(HashSet()) { it.id }
        val fresh = page.filter { it.id !in knownIds }
        // New messages go in front in page order, and the state is written only when something new
        // arrived.
        if (fresh.isNotEmpty()) olderGroupMessagesState.value = fresh + olderGroupMessagesState.value
    } finally {
        isLoadingOlderMessagesState.value = false
    }
}
