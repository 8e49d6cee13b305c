/*
 * Rejects one fast-feed join request on the IO dispatcher and reloads the group's request list in
 * groupJoinRequestsByGroupId only when the use case reports a change.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rejectJoinRequestCoroutine(
    group: GroupConversationEntity,
    groupMessagingUseCase: GroupMessagingUseCase,
    request: GroupsFastFeedJoinRequestSummary,
    groupJoinRequestsByGroupId: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
) {
    val updated = withContext(Dispatchers.IO) {
        groupMessagingUseCase.rejectFastFeedJoinRequest(
            group = group,
            request = request,
        )
    }
    // On false the stored list stays as it is. Errors from the reject call are not caught here and
    // reach the caller.
    if (updated) {
        refreshGroupJoinRequests(groupMessagingUseCase, groupJoinRequestsByGroupId, group)
    }
}
