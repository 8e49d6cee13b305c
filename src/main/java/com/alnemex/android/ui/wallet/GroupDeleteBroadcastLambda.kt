/*
 * Deletes one group message for everyone and reports the outcome. execute runs a GroupDeleteSender
 * on the IO dispatcher, then passes the EnqueuedGroupAction it returns to broadcastGroupAction
 * along with two caller-owned Compose states. Sending and broadcasting share one try block, so a
 * failure in either is written as a status for currentGroupId instead of being rethrown.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GroupDeleteBroadcastLambda(
        private val currentGroupId: String,
        private val groupMessagingUseCase: GroupMessagingUseCase,
        private val currentWallet: WalletSummary,
        private val message: GroupMessageEntity,
        private val contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
        private val groupActionStatus: MutableState<String?>,
        private val groupChatStatusByGroupId: MutableState<Map<String, String>>
) {
    suspend fun execute() {
        try {
            // Sending runs off the caller's dispatcher. Broadcasting starts only after an action
            // comes back, and it runs on the caller's dispatcher again.
            val action = withContext(Dispatchers.IO) {
                GroupDeleteSender(
                        groupMessagingUseCase = groupMessagingUseCase,
                        currentGroupId = currentGroupId,
                        currentWallet = currentWallet,
                        message = message
                ).execute()
            }
            broadcastGroupAction(
                    contentOutboxBroadcastUseCase,
                    groupActionStatus,
                    groupChatStatusByGroupId,
                    action
            )
        } catch (error: Throwable) {
            // The error status is keyed by currentGroupId, and a fixed German default text is
            // handed to localizedUiError.
            setGroupChatStatus(
                    groupChatStatusByGroupId,
                    currentGroupId,
                    error.localizedUiError("Gruppennachricht konnte nicht geloescht werden.")
            )
        }
    }
}
