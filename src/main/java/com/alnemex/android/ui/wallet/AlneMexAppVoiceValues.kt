package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The voice composer of the open chat ([owner]): the projection of AlneMexVoiceUiState and the
 * record, pause, preview, discard and send steps (VoiceRecordingToggle, VoiceDraftSender, …); the
 * microphone permission is asked through the activity, and a grant starts the recording that asked.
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
    var toggle: VoiceRecordingToggle? = null
    // A granted microphone starts the recording that asked for it; a refusal ends the wait.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pendingOwner = voiceUiState.pendingPermissionOwner
        voiceUiState.pendingPermissionOwner = null
        if (granted && pendingOwner != null) toggle?.invoke(pendingOwner)
        if (!granted) ChatComposerAttachmentVoiceActionRegistry.onPermissionDenied()
    }
    val log = runtime.diagnosticLogRepository
    val controller = runtime.attachmentController
    val attachmentUiState = runtime.chatAttachmentUiState
    val ownsVoice = owner != null && voiceUiState.ownerScope == owner
    val ownerProjection = AlneMexVoiceOwnerProjection(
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
    toggle = VoiceRecordingToggle(ownerProjection, voiceUiState, context, permissionLauncher, scope, log, workUiState, controller, attachmentUiState)
    // A draft's mic records through the same recorder; the finished note goes to that draft.
    val attachmentVoice = remember { AlneMexAttachmentVoiceSessionState() }
    BindAlneMexAttachmentVoiceComposer(attachmentVoice, voiceUiState, controller) { voiceOwner ->
        val target = attachmentVoice.target
        if (!voiceUiState.isRecording || target == null) toggle?.invoke(voiceOwner)
        else scope.launch {
            finalizeVoiceRecordingDraft(voiceUiState, context, scope, log, voiceOwner)
            handOffAttachmentVoiceDraft(attachmentVoice, voiceUiState, context, target)
        }
    }
    // A recorder still open when the wallet's root leaves is released.
    DisposableEffect(voiceUiState) { MediaRecorderReleaseDisposable(this, voiceUiState) }
    // While a draft records, the composer's own voice controls show nothing of it.
    val projection = attachmentVoice.projection(ownerProjection)
    return AlneMexVoiceComposerBridge(
        projection = projection,
        uiState = voiceUiState,
        attachmentController = controller,
        onToggleRecording = toggle,
        onToggleRecordingPause = VoiceRecordingPauseToggle(voiceUiState, workUiState, scope, log),
        onPlayDraftPreview = VoiceDraftPreviewPlayer(projection, voiceUiState, controller),
        onDiscardDraft = VoiceDraftDiscarder(voiceUiState, controller, attachmentUiState, messageDraft, scope, log, workUiState),
        onTakeDraftForSend = VoiceDraftSender(voiceUiState, workUiState, controller, context, scope, log, attachmentUiState),
        onRestoreDraftAfterSend = VoiceDraftRestorer(voiceUiState, scope, log),
        onCompleteDraftSend = VoiceDraftSendCompleter(voiceUiState, scope, log),
    )
}
