package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles what toggleVoiceRecording needs into one object that can be passed wherever a
 * (AlneMexVoiceOwnerScope) -> Unit is expected. Its dependencies are fixed at construction, and only
 * the owner changes from call to call.
 */
internal class VoiceRecordingToggle(
    private val voiceOwnerProjection: AlneMexVoiceOwnerProjection,
    private val voiceUiState: AlneMexVoiceUiState,
    private val context: Context,
    private val voicePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val workUiState: AlneMexWorkUiState,
    private val chatAttachmentController: ChatAttachmentController,
    private val chatAttachmentUiState: MutableState<ChatAttachmentUiState>
) : (AlneMexVoiceOwnerScope) -> Unit {
    /**
     * Each MutableState is passed as the holder, so the callee reads the value current at call
     * time.
     */
    override fun invoke(owner: AlneMexVoiceOwnerScope) {
        toggleVoiceRecording(
            voiceOwnerProjection = voiceOwnerProjection,
            voiceUiState = voiceUiState,
            context = context,
            voicePermissionLauncher = voicePermissionLauncher,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            workUiState = workUiState,
            chatAttachmentController = chatAttachmentController,
            chatAttachmentUiState = chatAttachmentUiState,
            owner = owner
        )
    }
}
