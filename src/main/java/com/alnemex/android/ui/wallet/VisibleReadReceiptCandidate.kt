/*
 * Groups a message, its parsed chat payload and an optional read trigger; the attachment flag
 * defaults to false and network eligibility to true.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexReadReceiptTrigger
import com.alnemex.android.protocol.ParsedAlneMexChatPayload

data class VisibleReadReceiptCandidate(
    val message: MessageEntity,
    val parsedPayload: ParsedAlneMexChatPayload,
    val readTrigger: AlneMexReadReceiptTrigger?,
    val attachmentReadyForDisplay: Boolean = false,
    val networkReceiptEligible: Boolean = true,
)
