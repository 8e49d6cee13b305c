/*
 * Rejects one fast-feed join request by delegating to the messaging use case and returns its
 * Boolean unchanged. No dispatcher switch, status update or error handling happens here, so the
 * caller must handle them.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary

private class RejectFastFeedJoinRequest(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity,
    private val request: GroupsFastFeedJoinRequestSummary
) {
    suspend fun invoke(): Boolean {
        return groupMessagingUseCase.rejectFastFeedJoinRequest(group, request)
    }
}
