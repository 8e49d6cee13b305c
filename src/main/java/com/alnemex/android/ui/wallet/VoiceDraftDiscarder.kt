/*
 * Packs the dependencies of discardVoiceDraft into a (AlneMexVoiceOwnerScope) -> Unit, so the
 * screen passes one value and supplies only the owner per call. It reaches beyond voice state: it
 * also gets the attachment controller and attachment state, the text draft, the work state, and
 * the diagnostic log with a scope to run in.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

internal class VoiceDraftDiscarder(
    private val voiceUiState: AlneMexVoiceUiState,
    private val chatAttachmentController: ChatAttachmentController,
    private val chatAttachmentUiState: MutableState<ChatAttachmentUiState>,
    private val messageDraft: MutableState<String>,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository,
    private val workUiState: AlneMexWorkUiState
) : (AlneMexVoiceOwnerScope) -> Unit {
    override fun invoke(owner: AlneMexVoiceOwnerScope) {
        discardVoiceDraft(
            voiceUiState = voiceUiState,
            chatAttachmentController = chatAttachmentController,
            chatAttachmentUiState = chatAttachmentUiState,
            messageDraft = messageDraft,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            workUiState = workUiState,
            owner = owner
        )
    }
}
