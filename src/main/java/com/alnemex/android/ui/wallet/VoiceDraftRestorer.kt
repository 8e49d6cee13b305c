/*
 * Hands a send snapshot, together with voiceUiState, a scope and the diagnostic log, to
 * restoreVoiceDraftAfterSend. It has the same constructor and input type as
 * VoiceDraftSendCompleter, so the two differ only in the function each forwards to.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Takes a AlneMexVoiceDraftSendSnapshot instead of an owner, the same type VoiceDraftSender returns.
 */
internal class VoiceDraftRestorer(
    private val voiceUiState: AlneMexVoiceUiState,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (AlneMexVoiceDraftSendSnapshot) -> Unit {
    override fun invoke(snapshot: AlneMexVoiceDraftSendSnapshot) {
        restoreVoiceDraftAfterSend(
            voiceUiState = voiceUiState,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            snapshot = snapshot
        )
    }
}
