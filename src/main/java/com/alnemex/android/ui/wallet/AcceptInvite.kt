/*
 * Accepts a group invite for the current wallet, then passes the returned action to
 * broadcastGroupAction. Only after both succeed is the group's chat status set to the rejoined
 * text. Any other throwable writes a localized error to that status instead.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptInvite(
    group: GroupConversationEntity,
    groupMessagingUseCase: GroupMessagingUseCase,
    currentWallet: WalletSummary,
    contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    groupActionStatus: MutableState<in String>,
    groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    try {
        // The use case call runs on Dispatchers.IO. The state writes below run after it returns,
        // on the caller's context.
        val action = withContext(Dispatchers.IO) {
            acceptInviteAction(groupMessagingUseCase, group, currentWallet)
        }
        broadcastGroupAction(
            contentOutboxBroadcastUseCase = contentOutboxBroadcastUseCase,
            groupActionStatus = groupActionStatus,
            groupChatStatusByGroupId = groupChatStatusByGroupId,
            action = action
        )
        // This is set after the broadcast. If the broadcast throws, the rejoined text is never
        // shown, and the catch writes the error text instead.
        val rejoinedText = alnemexText("Wiedereingetreten")
        setGroupChatStatus(groupChatStatusByGroupId, group.groupId, rejoinedText)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a failed
        // rejoin.
        throw cancellation
    } catch (throwable: Throwable) {
        setGroupChatStatus(groupChatStatusByGroupId, group.groupId, localizedUiError(throwable, "Wiedereintritt fehlgeschlagen."))
    }
}
