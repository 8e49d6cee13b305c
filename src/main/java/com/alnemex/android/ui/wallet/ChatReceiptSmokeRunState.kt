/*
 * Collects the evaluated status of every smoke step and derives counts, completion flags and
 * display lines from it. Each property filters `stepStates` again on every read, so nothing is
 * cached and the values follow the list as given. The next-action and action-queue lines use one
 * priority: failed steps first, then ready Android steps, then steps waiting for a peer.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatReceiptSmokeRunState(
    val stepStates: List<ChatReceiptSmokeStepRunState>
) {
    val failedSteps: List<ChatReceiptSmokeStepRunState>
        get() = stepStates.filter { it.status == ChatReceiptSmokeRunStatus.Failed }

    val readySteps: List<ChatReceiptSmokeStepRunState>
        get() = stepStates.filter { it.status == ChatReceiptSmokeRunStatus.Ready }

    val waitingForPeerSteps: List<ChatReceiptSmokeStepRunState>
        get() = stepStates.filter { it.status == ChatReceiptSmokeRunStatus.WaitingForPeer }

    val passedCount: Int
        get() = stepStates.count { it.status == ChatReceiptSmokeRunStatus.Passed }

    val failedCount: Int
        get() = failedSteps.size

    val readyCount: Int
        get() = readySteps.size

    val waitingForPeerCount: Int
        get() = waitingForPeerSteps.size

    /**
     * An empty step list also counts as complete, since all three counts are zero.
     */
    val isComplete: Boolean
        get() = failedCount == 0 && readyCount == 0 && waitingForPeerCount == 0

    /**
     * True only when every step that is not finished needs the peer device, for example 0 failed,
     * 0 ready and 2 waiting.
     */
    val isWaitingOnlyForPeer: Boolean
        get() = failedCount == 0 && readyCount == 0 && waitingForPeerCount > 0

    val summaryLine: String
        get() = alnemexText(
            "Smoke: OK %d · offen %d · Peer %d · Fehler %d",
            passedCount,
            readyCount,
            waitingForPeerCount,
            failedCount
        )

    /**
     * Shows the status line of the first step in the highest-priority non-empty group, or null
     * when every step has passed.
     */
    val nextActionLine: String?
        get() = when {
            failedSteps.isNotEmpty() -> failedSteps.first().statusLine
            readySteps.isNotEmpty() -> readySteps.first().statusLine
            waitingForPeerSteps.isNotEmpty() -> waitingForPeerSteps.first().statusLine
            else -> null
        }

    /**
     * Follows the same priority as `nextActionLine`, but names the step title with a prefix for
     * its group.
     */
    val actionQueueLine: String?
        get() = when {
            failedSteps.isNotEmpty() -> alnemexText("Smoke Fehler: %s", failedSteps.first().step.title)
            readySteps.isNotEmpty() -> alnemexText("Smoke Android: %s", readySteps.first().step.title)
            waitingForPeerSteps.isNotEmpty() -> alnemexText("Smoke Peer: %s", waitingForPeerSteps.first().step.title)
            // Reached only when no group has a pending step, so the run reports itself as
            // finished.
            isComplete -> alnemexText("Smoke abgeschlossen")
            else -> null
        }
}
