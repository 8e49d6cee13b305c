package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Lets an attachment draft's mic (ChatComposerAttachmentDraftRowContent) record through the
 * composer's recorder: [session]'s actions are bound in ChatComposerAttachmentVoiceActionRegistry
 * while this is composed, and [onToggleVoiceRecording] starts and stops the recording.
 */
@Composable
internal fun BindAlneMexAttachmentVoiceComposer(
    session: AlneMexAttachmentVoiceSessionState,
    voiceUiState: AlneMexVoiceUiState,
    chatAttachmentController: ChatAttachmentController,
    onToggleVoiceRecording: (AlneMexVoiceOwnerScope) -> Unit,
) {
    session.bind(voiceUiState, chatAttachmentController, onToggleVoiceRecording)
    DisposableEffect(session) {
        ChatComposerAttachmentVoiceActionRegistry.bind(session.actions, BindAlneMexAttachmentVoiceComposerPermissionDenied(session))
        BindAlneMexAttachmentVoiceComposerDisposable(session)
    }
}

/**
 * Hands the recording that [session]'s draft finished on to that draft (resolveVoiceCopy) and
 * clears it from the composer; a recording that was dropped (too short) marks the draft's voice
 * note as failed.
 */
internal suspend fun handOffAttachmentVoiceDraft(
    session: AlneMexAttachmentVoiceSessionState,
    voiceUiState: AlneMexVoiceUiState,
    context: Context,
    target: Pair<String, String>,
) {
    val (ownerKey, draftId) = target
    val file = voiceUiState.draftFile?.takeIf { it.isFile }
    if (file == null || !resolveVoiceCopy(file, context, ownerKey, draftId, voiceUiState.draftDurationMillis, voiceUiState.draftWaveformBars)) {
        ChatComposerAttachmentDraftRuntime.markVoiceFailure(ownerKey, draftId)
    }
    deleteVoiceDraftFile(voiceUiState)
    clearVoiceDraft(voiceUiState)
    voiceUiState.ownerScope = null
    session.clear()
}
