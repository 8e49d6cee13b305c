/*
 * Records a finished accepted-attachment batch: its destination and target, wallet provenance,
 * caption and reply state, success, and per-item results.
 */
package com.alnemex.android.ui.wallet

/**
 * recoveryJobId defaults to batchId, statusMessage defaults to null and items defaults to an empty
 * list.
 */
data class ChatAcceptedAttachmentCompletion(
    val batchId: String,
    val destination: ChatAcceptedAttachmentDestination,
    val targetId: String,
    val walletProvenance: ChatWalletProvenance,
    val captionDraft: String,
    val replyTargetTxId: String?,
    val captionReplyConsumed: Boolean,
    val succeeded: Boolean,
    val statusMessage: String? = null,
    val recoveryJobId: String = batchId,
    val items: List<ChatAcceptedAttachmentCompletionItem> = emptyList()
)
