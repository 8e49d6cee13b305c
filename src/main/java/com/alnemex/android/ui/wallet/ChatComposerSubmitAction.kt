package com.alnemex.android.ui.wallet

internal fun chatComposerSubmitAction(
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

/**
 * Sends what the composer holds. Nothing happens while there is nothing sendable; a plain text
 * send (no reply, voice or attachment) is announced first so its bubble can animate in.
 */
private fun chatComposerBarSubmit(
    state: ChatComposerState,
    replyPreview: ChatReplyPreviewModel?,
    hasAttachmentDrafts: Boolean,
    onPlainTextSendStarted: () -> Unit,
    onSendMessage: () -> Unit,
) {
    if (!state.canSendText && !hasAttachmentDrafts) return
    val plainText = replyPreview == null && !hasAttachmentDrafts && !state.hasVoiceDraft &&
        !state.isVoiceRecording && state.draft.isNotBlank()
    if (plainText) onPlainTextSendStarted()
    onSendMessage()
}
