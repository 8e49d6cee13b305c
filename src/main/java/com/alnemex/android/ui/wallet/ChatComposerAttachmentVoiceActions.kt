/*
 * Groups the callbacks for toggling recording, playing and removing a voice draft; each one
 * defaults to a no-op.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerAttachmentVoiceActions(
    val onToggleRecording: (ChatComposerAttachmentDraft) -> Unit = {},
    val onPlay: (ChatComposerAttachmentDraft) -> Unit = {},
    val onRemove: (ChatComposerAttachmentDraft) -> Unit = {},
)
