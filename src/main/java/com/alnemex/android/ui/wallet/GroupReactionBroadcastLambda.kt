/*
 * Sends a reaction to one group message and reports the outcome. execute builds a
 * GroupReactionSender on the IO dispatcher from the message, emoji and operation. It then passes
 * the returned EnqueuedGroupAction to broadcastGroupAction with the two caller-owned Compose
 * status states. Failures end up as a status entry for currentGroupId, and the error text is
 * localized through the given Context.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * context is used only to localize the error text. emoji and operation pass through unchanged into
 * the reaction payload.
 */
internal class GroupReactionBroadcastLambda(
        private val currentGroupId: String,
        private val context: Context,
        private val groupMessagingUseCase: GroupMessagingUseCase,
        private val currentWallet: WalletSummary,
        private val message: GroupMessageEntity,
        private val emoji: String,
        private val operation: String,
        private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
        private val groupActionStatus: MutableState<String?>,
        private val groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    suspend fun execute() {
        try {
            val action = withContext(Dispatchers.IO) {
                GroupReactionSender(
                        groupMessagingUseCase = groupMessagingUseCase,
                        currentGroupId = currentGroupId,
                        currentWallet = currentWallet,
                        message = message,
                        emoji = emoji,
                        operation = operation
                ).execute()
            }
            broadcastGroupAction(
                    contentOutboxBroadcastUseCase,
                    groupActionStatus,
                    groupChatStatusByGroupId,
                    action
            )
        } catch (error: CancellationException) {
            // CancellationException is caught before the Throwable clause, so that clause never
            // sees it. Rethrowing keeps the caller's coroutine cancelled instead of turning
            // cancellation into an error status.
            throw error
        } catch (error: Throwable) {
            // Catching Throwable also catches failures from broadcastGroupAction,
            // so each of these sets an error status for this group and is not rethrown.
            setGroupChatStatus(
                    groupChatStatusByGroupId,
                    currentGroupId,
                    localizedGroupSendError(context, error)
            )
        }
    }
}
