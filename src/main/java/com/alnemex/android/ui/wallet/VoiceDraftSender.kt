/*
 * Binds the dependencies of takeVoiceDraftForSend, including the Android Context and the
 * attachment state, so a caller supplies only the owner. The snapshot it returns is the input type
 * of both VoiceDraftSendCompleter and VoiceDraftRestorer, which makes this the step that produces
 * what those two consume.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other voice handlers, this is a suspend function type that returns a
 * AlneMexVoiceDraftSendSnapshot, so it can only be invoked from a coroutine.
 */
internal class VoiceDraftSender(
    private val voiceUiState: AlneMexVoiceUiState,
    private val workUiState: AlneMexWorkUiState,
    private val chatAttachmentController: ChatAttachmentController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val chatAttachmentUiState: MutableState<ChatAttachmentUiState>
) : suspend (AlneMexVoiceOwnerScope) -> AlneMexVoiceDraftSendSnapshot {
    /**
     * Suspends for as long as takeVoiceDraftForSend does and returns its snapshot unchanged.
     */
    override suspend fun invoke(owner: AlneMexVoiceOwnerScope): AlneMexVoiceDraftSendSnapshot {
        return takeVoiceDraftForSend(
            voiceUiState = voiceUiState,
            workUiState = workUiState,
            chatAttachmentController = chatAttachmentController,
            context = context,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            chatAttachmentUiState = chatAttachmentUiState,
            owner = owner
        )
    }
}
