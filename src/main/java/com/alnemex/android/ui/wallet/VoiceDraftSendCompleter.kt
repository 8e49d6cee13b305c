/*
 * Forwards a send snapshot to completeVoiceDraftSend with a fixed voiceUiState, scope and
 * diagnostic log. Like VoiceDraftRestorer, it accepts the value VoiceDraftSender returns, and only
 * the target function differs.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

internal class VoiceDraftSendCompleter(
    private val voiceUiState: AlneMexVoiceUiState,
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (AlneMexVoiceDraftSendSnapshot) -> Unit {
    override fun invoke(snapshot: AlneMexVoiceDraftSendSnapshot) {
        completeVoiceDraftSend(
            voiceUiState = voiceUiState,
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            snapshot = snapshot
        )
    }
}
