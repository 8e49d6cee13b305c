/*
 * Leaves a group for the current wallet, with the leave call running on the IO dispatcher. For
 * groups that isPublicAlneMexGroupIdForRoute rejects, it then clears the selection, the jump
 * target and the draft. The returned action then goes to broadcastGroupAction along with the
 * status holders. Errors other than cancellation become a localized message in the group's chat
 * status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun leaveGroup(
    group: GroupConversationEntity,
    groupMessagingUseCase: GroupMessagingUseCase,
    currentWallet: WalletSummary,
    selectedGroupJumpEventId: MutableState<String?>,
    selectedGroupId: MutableState<String?>,
    groupMessageDraft: MutableState<String>,
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    try {
        val action = withContext(Dispatchers.IO) {
            leaveGroupAction(groupMessagingUseCase, group, currentWallet)
        }
        // Public groups keep their selection and draft. This reset runs only after the leave
        // action was enqueued, so a failed enqueue leaves the screen state untouched.
        if (!isPublicAlneMexGroupIdForRoute(group.groupId)) {
            selectedGroupJumpEventId.value = null
            selectedGroupId.value = null
            groupMessageDraft.value = ""
        }
        broadcastGroupAction(
            contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
            groupActionStatus = groupActionStatus,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            action = action
        )
    } catch (cancellation: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed leave.
        throw cancellation
    } catch (throwable: Throwable) {
        setGroupChatStatus(groupChatStatusByGroupId, group.groupId, localizedUiError(throwable, "Gruppe konnte nicht verlassen werden."))
    }
}
