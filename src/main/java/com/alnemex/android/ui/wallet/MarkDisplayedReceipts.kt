/*
 * Sends a read receipt hint to the conversation's peer for each message id in list order,
 * reporting whether every hint was sent.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexPresencePushManager

internal suspend fun markDisplayedReceipts(
    context: Context,
    conversation: ConversationEntity,
    messageIds: List<String>,
    state: AlneMexReadReceiptState
): Boolean {
    // Stops at the first hint that could not be sent
    for (messageId in messageIds) {
        val sent = AlneMexPresencePushManager.sendReceiptHint(
            context = context,
            peerAddress = conversation.peerAddress,
            targetTxId = messageId,
            state = state
        )
        // The or-expression returns false from the whole function when sent is false; with an
        // empty id list the loop is skipped and true is returned.
        sent || return false
    }
    return true
}
