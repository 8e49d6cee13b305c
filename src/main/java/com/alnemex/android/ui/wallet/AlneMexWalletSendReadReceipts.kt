/*
 * Forwards the visible messages to the group messaging use case, which sends read receipts for
 * them in the given group as the given sender.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity

internal suspend fun alneMexWalletSendReadReceipts(
    groupMessaging: GroupMessagingUseCase,
    receiptGroupId: String,
    receiptSenderAddress: String,
    visibleMessages: List<GroupMessageEntity>,
) {
    groupMessaging.sendGroupReadReceiptsForVisibleMessages(receiptGroupId, receiptSenderAddress, visibleMessages)
}
