/*
 * Value-compared record tying a request, owner and draft to caption texts and a revision.
 */
package com.alnemex.android.ui.wallet

internal data class ChatComposerAutomaticMainCaptionBinding(
    val requestId: String,
    val ownerKey: String,
    val attachmentDraftId: String,
    val text: String,
    val previousCaption: String,
    val storageRevision: Long,
)
