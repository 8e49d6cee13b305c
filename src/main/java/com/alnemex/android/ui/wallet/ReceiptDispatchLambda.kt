/*
 * Sends read receipts for the messages currently shown in one group. execute switches to the IO
 * dispatcher and calls the private sendVisibleReceipts helper. The helper forwards the group id,
 * sender address and message list to sendGroupReadReceiptsForVisibleMessages.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupMessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReceiptDispatchLambda(
        private val groupMessagingUseCase: GroupMessagingUseCase,
        private val receiptGroupId: String,
        private val receiptSenderAddress: String,
        private val visibleMessages: List<GroupMessageEntity>
) {
    suspend fun execute() {
        // Nothing is caught here, so an exception from the receipt call, including cancellation,
        // reaches the caller of execute.
        withContext(Dispatchers.IO) {
            sendVisibleReceipts(
                    groupMessagingUseCase = groupMessagingUseCase,
                    groupId = receiptGroupId,
                    senderAddress = receiptSenderAddress,
                    visibleMessages = visibleMessages
            )
        }
    }
}

/** Sends the group read receipts for the visible messages; how many went out is not needed here. */
private suspend fun sendVisibleReceipts(
    groupMessagingUseCase: GroupMessagingUseCase,
    groupId: String,
    senderAddress: String,
    visibleMessages: List<GroupMessageEntity>,
) {
    groupMessagingUseCase.sendGroupReadReceiptsForVisibleMessages(groupId, senderAddress, visibleMessages)
}
