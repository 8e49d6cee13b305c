/*
 * Pairs a decoded composer draft with its optional dispatch upload id.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerAttachmentDraftManifestRecord(
    val draft: ChatComposerAttachmentDraft,
    val dispatchUploadId: String?,
)
