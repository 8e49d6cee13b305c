/*
 * Holds an attachment's earlier paths, status and bubble state, and derives copies of them with
 * in-progress resolution markers cleared.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

data class ChatAttachmentResolutionRollbackSnapshot(
    val localPath: String?,
    val previewPath: String?,
    val materializationStatus: String?,
    val materializationError: String?,
    val bubbleState: AttachmentBubbleState?,
) {
    /**
     * Null when the trimmed, lowercased status is "resolving" or "materializing_preview", so "
     * Resolving " becomes null while "failed" is kept.
     */
    val neutralMaterializationStatus: String?
        get() = materializationStatus?.takeUnless { it.trim().lowercase(Locale.ROOT) in setOf("resolving", "materializing_preview") }

    val neutralBubbleState: AttachmentBubbleState
        get() = bubbleState.orEmpty().copy(isResolving = false, progress = null)
}
