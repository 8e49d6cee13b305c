package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The voice composer of the open chat ([owner]): the projection of AlneMexVoiceUiState and the
 * record, pause, preview, discard and send steps of VoiceComposerRecording; the microphone
 * permission is asked through the activity.
 */
@Composable
internal fun rememberAlneMexVoiceComposerBridge(
    context: Context,
    scope: CoroutineScope,
    runtime: AlneMexChatRuntime,
    voiceUiState: AlneMexVoiceUiState,
    workUiState: AlneMexWorkUiState,
    messageDraft: MutableState<String>,
    owner: AlneMexVoiceOwnerScope?,
): AlneMexVoiceComposerBridge {
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val log = runtime.diagnosticLogRepository
    val controller = runtime.attachmentController
    val attachmentUiState = runtime.chatAttachmentUiState
    val ownsVoice = owner != null && voiceUiState.ownerScope == owner
    val projection = AlneMexVoiceOwnerProjection(
        visibleOwnerScope = owner,
        isRecording = ownsVoice && voiceUiState.isRecording,
        isRecordingPaused = ownsVoice && voiceUiState.isRecordingPaused,
        recordingDurationMillis = if (ownsVoice) voiceUiState.recordingDurationMillis else 0,
        hasDraft = ownsVoice && voiceUiState.draftFile != null,
        draftDurationMillis = if (ownsVoice) voiceUiState.draftDurationMillis else 0,
        draftWaveformBars = if (ownsVoice) voiceUiState.draftWaveformBars else alneMexFallbackVoiceWaveformBars,
        isDraftSending = ownsVoice && voiceUiState.isDraftSending,
        isInputAvailable = owner != null && (voiceUiState.ownerScope == null || ownsVoice),
    )
    return AlneMexVoiceComposerBridge(
        projection = projection,
        uiState = voiceUiState,
        attachmentController = controller,
        onToggleRecording = {
            toggleVoiceRecording(projection, voiceUiState, context, permissionLauncher, scope, log, workUiState, controller, attachmentUiState, it)
        },
        onToggleRecordingPause = { toggleVoiceRecordingPause(voiceUiState, workUiState, scope, log, it) },
        onPlayDraftPreview = { playVoiceDraftPreview(projection, voiceUiState, controller, it) },
        onDiscardDraft = { discardVoiceDraft(voiceUiState, controller, attachmentUiState, messageDraft, scope, log, workUiState, it) },
        onTakeDraftForSend = { takeVoiceDraftForSend(voiceUiState, workUiState, controller, context, scope, log, attachmentUiState, it) },
        onRestoreDraftAfterSend = { restoreVoiceDraftAfterSend(voiceUiState, scope, log, it) },
        onCompleteDraftSend = { completeVoiceDraftSend(voiceUiState, scope, log, it) },
    )
}
