/*
 * Reports whether all items were sent, whether the caption reply was consumed, and any
 * cancellation.
 */
package com.alnemex.android.ui.wallet

import java.util.concurrent.CancellationException

data class ChatAcceptedAttachmentBatchOutcome(
    val allItemsSent: Boolean,
    val captionReplyConsumed: Boolean,
    val cancellation: CancellationException?
)
