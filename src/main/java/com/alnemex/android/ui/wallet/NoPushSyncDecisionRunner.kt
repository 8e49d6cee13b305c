package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CompletableDeferred

/**
 * Runs one no-push fallback sync decision on the coordinator and waits for its outcome; no
 * decision counts as not completed.
 */
internal suspend fun runNoPushDecision(
    coordinator: AlneMexChatSyncCoordinator,
    decision: ChatSyncDecision?,
): Boolean {
    if (decision == null) return false
    val completed = CompletableDeferred<Boolean>()
    coordinator.runDecision(decision, onCompleted = { completed.complete(it) })
    return completed.await()
}
