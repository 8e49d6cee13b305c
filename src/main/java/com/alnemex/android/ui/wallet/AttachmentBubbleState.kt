/*
 * Immutable attachment bubble state; all fields default, so a bare constructor gives not-resolving
 * with every value null.
 */
package com.alnemex.android.ui.wallet

data class AttachmentBubbleState(
    val isResolving: Boolean = false,
    val localPath: String? = null,
    val previewPath: String? = null,
    val previewBytes: ByteArray? = null,
    val error: String? = null,
    val progress: ChatAttachmentTransferProgress? = null,
)
