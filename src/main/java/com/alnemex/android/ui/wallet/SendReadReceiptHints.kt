/*
 * Sends one receipt hint per message key to the conversation's peer address and reports whether
 * every send returned true. The all call stops at the first false, and an empty key list returns
 * true.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexPresencePushManager

private suspend fun sendReadReceiptHints(
    context: Context,
    conversation: ConversationEntity,
    messageKeys: List<String>,
    state: AlneMexReadReceiptState,
): Boolean =
    messageKeys.all { messageKey ->
        AlneMexPresencePushManager.sendReceiptHint(context, conversation.peerAddress, messageKey, state)
    }
