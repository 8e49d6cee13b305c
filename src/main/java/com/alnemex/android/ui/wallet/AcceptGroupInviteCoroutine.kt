/*
 * Accepts a pending group invite for the current wallet's address and hands the resulting action
 * to broadcastGroupAction along with both status states. On any failure it stores a localized
 * error text under the group's id in groupChatStatusByGroupId.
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

internal suspend fun acceptGroupInviteCoroutine(
    group: GroupConversationEntity,
    groupMessagingUseCase: GroupMessagingUseCase,
    currentWallet: WalletSummary,
    chatOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>,
) {
    // A failure while broadcasting is reported the same way as a failed accept.
    runCatching {
        // The use-case call runs on the IO dispatcher. withContext then resumes on the caller's
        // context, where the state updates below happen.
        val action = withContext(Dispatchers.IO) {
            groupMessagingUseCase.acceptInvite(group.groupId, currentWallet.address)
        }
        broadcastGroupAction(
            chatOutboxBroadcastUseCase,
            groupActionStatus,
            groupChatStatusByGroupId,
            action,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // runCatching also catches cancellation, so cancellation is rethrown first and only other
        // errors reach this status write.
        setGroupChatStatus(
            groupChatStatusByGroupId,
            group.groupId,
            error.localizedUiError("Gruppeneinladung konnte nicht angenommen werden."),
        )
    }
}
