/*
 * Pairs an upload identifier with its durable reference, which may be null.
 */
package com.alnemex.android.ui.wallet

data class ChatAcceptedAttachmentCompletionItem(
    val uploadId: String,
    val durableReference: String?
)
