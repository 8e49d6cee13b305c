/*
 * Carries a batch identifier together with an item's index and the batch size.
 */
package com.alnemex.android.ui.wallet

internal data class ChatAcceptedAttachmentBatchMetadata(
    val batchId: String,
    val batchIndex: Int,
    val batchSize: Int
)
