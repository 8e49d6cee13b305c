/*
 * Publishes a group's join admission mode and hands the resulting share link or code back to the
 * caller. invoke runs the publish call on the IO dispatcher, broadcasts the returned action
 * through the outbox use case, and reports the link through onPublished. It then sets a per-group
 * status that names the mode. Any non-cancellation failure sets an error status and calls
 * onPublished with two nulls.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PublishGroupJoinLink(
    private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    private val mode: AlneMexGroupsV2JoinAdmissionMode,
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity,
    private val groupActionStatus: MutableState<in String>,
    private val groupChatStatusByGroupId: MutableState<Map<String, String>>,
    private val onPublished: (String?, String?) -> Unit
) {
    suspend fun invoke() {
        runCatching {
            val action =
                withContext(Dispatchers.IO) {
                    groupMessagingUseCase.publishGroupInviteMode(group, mode)
                }
            // The broadcast comes before onPublished, so a broadcast failure skips the success
            // callback and ends in the null callback instead.
            broadcastGroupAction(
                contentOutboxBroadcastUseCase,
                groupActionStatus,
                groupChatStatusByGroupId,
                action
            )
            // shareUrl wins, and joinCode is used only when shareUrl is null. The second argument
            // is the mode's wire value.
            onPublished(action.shareUrl ?: action.joinCode, mode.wireValue)
            setGroupChatStatus(
                groupChatStatusByGroupId,
                group.groupId,
                if (mode == AlneMexGroupsV2JoinAdmissionMode.Request) {
                    alnemexText("Admin-Freigabe erforderlich")
                } else {
                    alnemexText("Offener Gruppenlink")
                }
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            setGroupChatStatus(
                groupChatStatusByGroupId,
                group.groupId,
                localizedUiError(error, "Einladungscode konnte nicht aktualisiert werden.")
            )
            onPublished(null, null)
        }
    }
}
