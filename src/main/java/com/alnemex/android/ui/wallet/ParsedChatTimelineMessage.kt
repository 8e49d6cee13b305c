/*
 * Pairs a stored message with its parsed chat payload, which may be null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class ParsedChatTimelineMessage(
    val message: MessageEntity,
    val parsedPayload: ParsedAlneMexChatPayload?,
)
