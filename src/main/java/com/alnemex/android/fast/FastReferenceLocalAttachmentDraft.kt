/*
 * Pairs storage preview text with its attachment metadata as one immutable value.
 */
package com.alnemex.android.fast

internal data class FastReferenceLocalAttachmentDraft(
    val previewText: String,
    val metadata: FastAttachmentMetadata,
)
