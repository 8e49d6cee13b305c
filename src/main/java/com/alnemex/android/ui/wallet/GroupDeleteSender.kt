/*
 * Wraps one delete-for-everyone call. execute forwards the group id, the current wallet's address
 * and the target message to GroupMessagingUseCase and returns its EnqueuedGroupAction unchanged,
 * without switching dispatcher itself.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.wallet.WalletSummary

internal class GroupDeleteSender(
        private val groupMessagingUseCase: GroupMessagingUseCase,
        private val currentGroupId: String,
        private val currentWallet: WalletSummary,
        private val message: GroupMessageEntity
) {
    suspend fun execute(): EnqueuedGroupAction {
        return groupMessagingUseCase.sendGroupDeleteForEveryone(
                currentGroupId,
                currentWallet.address,
                message
        )
    }
}
