package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps a completed upload row as the hand-off to its final message row for the retention
 * window, then removes it, unless it changed meanwhile (its generation is updatedAtMillis).
 */
internal fun scheduleCompletedChatUploadHandoffCleanup(
    scope: CoroutineScope,
    uploadId: String,
    getActiveUploadProgress: () -> Map<String, ChatUploadProgressModel>,
    setActiveUploadProgress: (Map<String, ChatUploadProgressModel>) -> Unit,
    removeCompletedHandoffIfScopeMatches: (String, Long) -> Unit,
) {
    val completed = getActiveUploadProgress()[uploadId]
        ?.takeIf { it.phase == ChatUploadPhase.Completed } ?: return
    scope.launch {
        delay(chatMediaUploadRetentionMillisFor(completed))
        val current = getActiveUploadProgress()[uploadId] ?: return@launch
        if (current.phase == ChatUploadPhase.Completed && current.updatedAtMillis == completed.updatedAtMillis) {
            removeCompletedHandoffIfScopeMatches(uploadId, current.updatedAtMillis)
        }
    }
}
