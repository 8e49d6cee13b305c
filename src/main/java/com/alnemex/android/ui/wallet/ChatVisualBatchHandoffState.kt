/*
 * Carries two string-keyed sets together as one immutable value.
 */
package com.alnemex.android.ui.wallet

internal data class ChatVisualBatchHandoffState(
    val retainedUploadIds: Set<String>,
    val deferredFinalRowKeys: Set<String>,
)
