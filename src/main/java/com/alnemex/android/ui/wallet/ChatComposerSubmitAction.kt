package com.alnemex.android.ui.wallet

private fun chatComposerSubmitAction(
    state: ChatComposerState,
    replyPreview: ChatReplyPreviewModel?,
    hasAttachmentDrafts: Boolean,
    onPlainTextSendStarted: () -> Unit,
    onSendMessage: () -> Unit
): () -> Unit {
    // The returned lambda captures these arguments, and submitting happens only when it is
    // invoked.
    return {
        chatComposerBarSubmit(
            state = state,
            replyPreview = replyPreview,
            hasAttachmentDrafts = hasAttachmentDrafts,
            onPlainTextSendStarted = onPlainTextSendStarted,
            onSendMessage = onSendMessage
        )
    }
}
