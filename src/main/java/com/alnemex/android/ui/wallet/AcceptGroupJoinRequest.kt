/*
 * Accepts one pending join request for a group and reports progress through the per-group chat
 * status map that the calling UI shares. invoke posts a sending status, runs the accept call on
 * the IO dispatcher, then branches on the outcome. A true result refreshes the group's join
 * requests and passes null as the status. A false result shows a retry message, and a thrown error
 * shows a localized error with the same retry text as fallback.
 */
package com.alnemex.android.ui.wallet

import android.util.Log

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AcceptGroupJoinRequest(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity,
    private val request: GroupsFastFeedJoinRequestSummary,
    private val groupJoinRequestsByGroupId: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    suspend fun invoke() {
        Log.i("AlneMexApp", "accept_group_join_request_start group=${group.groupId} request=${request.requestId}")
        setGroupChatStatus(
            groupChatStatusByGroupId,
            group.groupId,
            alnemexText("Gruppenereignis wird gesendet...")
        )
        runCatching {
            // Only the accept call moves to Dispatchers.IO; the status writes before and after it
            // run in the caller's context, where the Compose state lives.
            withContext(Dispatchers.IO) {
                groupMessagingUseCase.acceptFastFeedJoinRequest(group, request)
            }
        }.onSuccess { accepted ->
            Log.i("AlneMexApp", "accept_group_join_request_result group=${group.groupId} request=${request.requestId} accepted=$accepted")
            // False means the call returned without throwing but did not accept, so the request
            // list is not refreshed and the user is asked to retry.
            if (accepted) {
                // The refresh runs before the status reset, so the request map is already updated
                // when the status changes.
                refreshGroupJoinRequests(groupMessagingUseCase, groupJoinRequestsByGroupId, group)
                setGroupChatStatus(groupChatStatusByGroupId, group.groupId, null)
            } else {
                setGroupChatStatus(
                    groupChatStatusByGroupId,
                    group.groupId,
                    alnemexText("Bitte erneut versuchen.")
                )
            }
        }.onFailure { error ->
            Log.w("AlneMexApp", "accept_group_join_request_failed group=${group.groupId} request=${request.requestId}", error)
            setGroupChatStatus(
                groupChatStatusByGroupId,
                group.groupId,
                localizedUiError(error, "Bitte erneut versuchen.")
            )
        }
    }
}
