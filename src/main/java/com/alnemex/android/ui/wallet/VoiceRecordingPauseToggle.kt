/*
 * Holds voiceUiState, the work state, a scope and the diagnostic log for
 * toggleVoiceRecordingPause, exposed as a (AlneMexVoiceOwnerScope) -> Unit. Unlike
 * VoiceRecordingToggle, it needs no Context, permission launcher or attachment state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

internal class VoiceRecordingPauseToggle(
    private val voiceUiState: AlneMexVoiceUiState,
    private val workUiState: AlneMexWorkUiState,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (AlneMexVoiceOwnerScope) -> Unit {
    override fun invoke(owner: AlneMexVoiceOwnerScope) {
        toggleVoiceRecordingPause(
            voiceUiState = voiceUiState,
            workUiState = workUiState,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            owner = owner
        )
    }
}
