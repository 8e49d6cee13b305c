package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun submit(
    hasAttachmentDrafts: Boolean,
    attachmentSendScope: CoroutineScope,
    draft: String,
    replyPreview: ChatReplyPreviewModel?,
    editPreview: ChatReplyPreviewModel?,
    isVoiceRecording: Boolean,
    hasVoiceDraft: Boolean,
    onPlainTextSendStarted: () -> Unit,
    onSend: () -> Unit,
    attachmentDraftOwnerKey: String
) {
    // With attachment drafts the payload is launched in attachmentSendScope, so submit can return
    // before it runs.
    if (hasAttachmentDrafts) {
        // Attachments are sent off the calling frame
        attachmentSendScope.launch {
            dispatchComposerPayload(draft, replyPreview, editPreview, isVoiceRecording, hasVoiceDraft, onPlainTextSendStarted, onSend, attachmentDraftOwnerKey)
        }
    } else {
        // Without attachment drafts the payload is dispatched directly, within this call.
        dispatchComposerPayload(draft, replyPreview, editPreview, isVoiceRecording, hasVoiceDraft, onPlainTextSendStarted, onSend, attachmentDraftOwnerKey)
    }
}

/**
 * Hands the composer content on: ready attachment drafts of [attachmentDraftOwnerKey] go to the
 * attachment send pipeline; otherwise the text is sent through [onSend], a plain text send (no
 * reply, edit or voice) being announced first so its bubble can animate in.
 */
internal fun dispatchComposerPayload(
    draft: String,
    replyPreview: ChatReplyPreviewModel?,
    editPreview: ChatReplyPreviewModel?,
    isVoiceRecording: Boolean,
    hasVoiceDraft: Boolean,
    onPlainTextSendStarted: () -> Unit,
    onSend: () -> Unit,
    attachmentDraftOwnerKey: String
) {
    if (ChatComposerAttachmentDraftRuntime.requestSend(attachmentDraftOwnerKey)) return
    val plainText = replyPreview == null && editPreview == null && !isVoiceRecording &&
        !hasVoiceDraft && draft.isNotBlank()
    if (plainText) onPlainTextSendStarted()
    onSend()
}
