package com.alnemex.android.ui.wallet

/**
 * Places one handoff in a batch by its shared batchId and its position among batchSize items.
 */
internal data class ChatComposerVisualHandoffBatchMetadata(
    val batchId: String,
    val batchIndex: Int,
    val batchSize: Int,
)

/**
 * The batch place of the attachment at [attachmentIndex] among the request's images and videos,
 * all sharing the request id as batch id; null for an attachment that is not visual.
 */
internal fun chatComposerVisualHandoffBatchMetadata(
    visualAttachmentPositions: List<Int>,
    attachmentIndex: Int,
    requestId: String,
): ChatComposerVisualHandoffBatchMetadata? {
    val batchIndex = visualAttachmentPositions.indexOf(attachmentIndex)
    if (batchIndex < 0) return null
    return ChatComposerVisualHandoffBatchMetadata(requestId, batchIndex, visualAttachmentPositions.size)
}
