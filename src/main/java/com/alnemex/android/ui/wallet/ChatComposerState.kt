/*
 * Carries everything the chat composer shows: the text draft, voice recording and voice draft
 * status with durations in milliseconds, a busy flag, per-action enable flags, and the label and
 * content description text for the attachment, voice, pause and send actions.
 */
package com.alnemex.android.ui.wallet

data class ChatComposerState(
    val draft: String,
    val showAttachmentActions: Boolean,
    val isVoiceRecording: Boolean,
    val isVoiceRecordingPaused: Boolean,
    val voiceRecordingDurationMillis: Int,
    val hasVoiceDraft: Boolean,
    val voiceDraftDurationMillis: Int,
    val isBusy: Boolean,
    val canEditDraft: Boolean,
    val canSendText: Boolean,
    val canPlayVoiceDraft: Boolean,
    val canToggleAttachments: Boolean,
    val canToggleVoice: Boolean,
    val canToggleVoicePause: Boolean,
    val attachmentToggleText: String,
    val voiceActionText: String,
    val voicePauseActionText: String,
    val sendActionText: String,
    val attachmentContentDescription: String,
    val voiceContentDescription: String,
    val voicePauseContentDescription: String,
    val sendContentDescription: String,
)
