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
 * Batch identity of one visual draft among the image and video drafts of a send request, so their
 * upload rows hand off as one group. Null for a draft that is not visual or stands alone.
 */
internal fun chatComposerVisualHandoffBatchMetadata(
    visualAttachmentPositions: List<Int>,
    attachmentIndex: Int,
    requestId: String,
): ChatComposerVisualHandoffBatchMetadata? {
    val batchIndex = visualAttachmentPositions.indexOf(attachmentIndex)
    if (batchIndex < 0 || visualAttachmentPositions.size < 2) return null
    return ChatComposerVisualHandoffBatchMetadata(
        batchId = java.util.UUID.nameUUIDFromBytes(requestId.toByteArray(Charsets.UTF_8)).toString(),
        batchIndex = batchIndex,
        batchSize = visualAttachmentPositions.size,
    )
}
