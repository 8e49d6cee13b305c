/*
 * Pairs a voice owner projection, optional UI state and an optional attachment controller with
 * per-scope callbacks for recording, previewing, discarding and sending a voice draft.
 */
package com.alnemex.android.ui.wallet

internal data class AlneMexVoiceComposerBridge(
    val projection: AlneMexVoiceOwnerProjection,
    val uiState: AlneMexVoiceUiState? = null,
    val attachmentController: ChatAttachmentController? = null,
    val onToggleRecording: (AlneMexVoiceOwnerScope) -> Unit,
    val onToggleRecordingPause: (AlneMexVoiceOwnerScope) -> Unit,
    val onPlayDraftPreview: (AlneMexVoiceOwnerScope) -> Unit,
    val onDiscardDraft: (AlneMexVoiceOwnerScope) -> Unit,
    val onTakeDraftForSend: suspend (AlneMexVoiceOwnerScope) -> AlneMexVoiceDraftSendSnapshot?,
    val onRestoreDraftAfterSend: (AlneMexVoiceDraftSendSnapshot) -> Unit,
    val onCompleteDraftSend: (AlneMexVoiceDraftSendSnapshot) -> Unit
)
