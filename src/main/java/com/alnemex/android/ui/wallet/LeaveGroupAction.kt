/*
 * Forwards to the use case's leaveGroup with only the group id and the wallet address, and returns
 * the enqueued action it yields as given.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.wallet.WalletSummary

internal suspend fun leaveGroupAction(
    groupMessagingUseCase: GroupMessagingUseCase,
    group: GroupConversationEntity,
    currentWallet: WalletSummary
): EnqueuedGroupAction = groupMessagingUseCase.leaveGroup(
    groupId = group.groupId,
    walletAddress = currentWallet.address
)
