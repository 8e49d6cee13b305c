package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

/**
 * One receipt to send for a displayed inbound message: which state, and what caused it.
 */
data class DisplayedReadReceiptAction(
    val message: MessageEntity,
    val parsedPayload: ParsedAlneMexChatPayload,
    val state: AlneMexReadReceiptState,
    val trigger: AlneMexReadReceiptTrigger,
)
