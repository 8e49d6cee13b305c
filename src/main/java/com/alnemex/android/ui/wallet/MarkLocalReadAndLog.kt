/*
 * Marks a message read through the repository under the expected read authority, then fires the
 * local-read callback and logs a diagnostic; a failed mark or a stale pin ends it early without
 * error.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken

internal suspend fun ChatReceiptController.markLocalReadAndLog(
        message: MessageEntity,
        expectedReadAuthority: DirectChatLocalAuthorityToken,
        authorityPin: DirectChatLocalAuthorityOperationPin,
        targetTxId: String,
        state: AlneMexReadReceiptState,
        trigger: String,
        countDetails: String,
    ) {
        val marked = messageRepository.markRead(
            message.conversationId,
            message.id,
            System.currentTimeMillis(),
            expectedReadAuthority,
        )
        if (!marked) return
        // This is checked after the suspending write, so if ownership changed meanwhile the row
        // stays marked but no callback or log follows.
        if (!authorityPin.isCurrent()) return
        onLocalMessageRead(message)
        logReceiptDiagnostic(
            "receipt_local_read_marked",
            message.conversationId,
            message.id,
            targetTxId,
            "state=${state.wireValue}; trigger=$trigger; $countDetails",
        )
}
