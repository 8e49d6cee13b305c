/*
 * Looks up a group by id and, only when the given wallet created it, accepts pending epoch join
 * requests on the IO dispatcher and then reloads the group's join requests into the shared Compose
 * state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun alneMexWalletGroupJoinRequestsRefresh(
    groupId: String,
    groupConversations: List<GroupConversationEntity>,
    walletAddress: String,
    groupMessaging: GroupMessagingUseCase,
    groupJoinRequestsByGroupIdState: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
) {
    // Ids are matched trimmed and ignoring case; an unknown id returns without doing anything.
    val group = groupConversations.firstOrNull { it.groupId.trim().equals(groupId.trim(), ignoreCase = true) } ?: return@alneMexWalletGroupJoinRequestsRefresh
    // Only the group's creator gets past here, compared trimmed and ignoring case; other callers
    // leave the state unchanged.
    if (group.createdBy.orEmpty().trim().equals(walletAddress, ignoreCase = true).not()) return@alneMexWalletGroupJoinRequestsRefresh
    withContext(Dispatchers.IO) {
        groupMessaging.acceptAcceptedPendingEpochJoinRequests(group)
    }
    refreshGroupJoinRequests(groupMessaging, groupJoinRequestsByGroupIdState, group)
}
