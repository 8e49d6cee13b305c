/*
 * Wraps the shared refreshGroupJoinRequests helper for one group. The use case, the group and the
 * shared request map are bound at construction, so a caller needs only to call invoke.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

private class RefreshGroupJoinRequests(
    private val groupJoinRequestsByGroupId: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity
) {
    suspend fun invoke() {
        refreshGroupJoinRequests(groupMessagingUseCase, groupJoinRequestsByGroupId, group)
    }
}
