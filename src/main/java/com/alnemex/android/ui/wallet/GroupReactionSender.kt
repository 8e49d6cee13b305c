/*
 * Enqueues a reaction as an ordinary group payload. execute builds the payload from the target
 * message, emoji and operation with buildGroupReactionPayload. It then sends the payload through
 * sendGroupPayload for currentGroupId and the current wallet's address and returns the
 * EnqueuedGroupAction unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletSummary

internal class GroupReactionSender(
        private val groupMessagingUseCase: GroupMessagingUseCase,
        private val currentGroupId: String,
        private val currentWallet: WalletSummary,
        private val message: GroupMessageEntity,
        private val emoji: String,
        private val operation: String
) {
    suspend fun execute(): EnqueuedGroupAction {
        // Reactions go through the generic payload call, whereas deletes use the dedicated
        // sendGroupDeleteForEveryone.
        return groupMessagingUseCase.sendGroupPayload(
                currentGroupId,
                currentWallet.address,
                buildGroupReactionPayload(
                        targetMessage = message,
                        emoji = emoji,
                        operation = operation
                )
        )
    }
}
