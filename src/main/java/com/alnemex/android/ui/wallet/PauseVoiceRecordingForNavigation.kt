/*
 * Pausing voice recording for navigation is done by finalizing the current draft for the active
 * owner scope. The context, coroutine scope and diagnostic log repository are passed straight
 * through to that step.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.DiagnosticLogRepository

import kotlinx.coroutines.CoroutineScope

internal suspend fun pauseVoiceRecordingForNavigation(
    activeOwnerScope: AlneMexVoiceOwnerScope,
    voiceUiState: AlneMexVoiceUiState,
    context: Context,
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
) {
    finalizeVoiceRecordingDraft(
        voiceUiState = voiceUiState,
        context = context,
        scope = scope,
        diagnosticLogRepository = diagnosticLogRepository,
        ownerScope = activeOwnerScope,
    )
}
