/*
 * Fetches one group's pending join requests off the main thread and merges them into a map shared
 * by all groups, keyed by group id, so other groups' lists stay untouched.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the group's pending join requests (on IO) and stores them under its id. */
internal suspend fun refreshGroupJoinRequests(
    groupMessagingUseCase: GroupMessagingUseCase,
    groupJoinRequestsByGroupId: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    group: GroupConversationEntity,
) {
    // If the listing throws, the exception reaches the caller and the map keeps its old value.
    val requests = withContext(Dispatchers.IO) { groupMessagingUseCase.listPendingFastFeedJoinRequests(group) }
    // The plus builds a new map that replaces only this group's entry, and an empty list still
    // overwrites an older one.
    groupJoinRequestsByGroupId.value = groupJoinRequestsByGroupId.value + (group.groupId to requests)
}
