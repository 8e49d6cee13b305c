package com.alnemex.android.ui.wallet

/**
 * Places one handoff in a batch by its shared batchId and its position among batchSize items.
 */
internal data class ChatComposerVisualHandoffBatchMetadata(
    val batchId: String,
    val batchIndex: Int,
    val batchSize: Int,
)
