/*
 * Holds one smoke-test step with its latest observation, if any, and its run status, and turns
 * that status into a one-line label.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatReceiptSmokeStepRunState(
    val key: ChatReceiptSmokeStepKey,
    val step: ChatReceiptDeviceSmokeStep,
    val observation: ChatReceiptSmokeStepObservation?,
    val status: ChatReceiptSmokeRunStatus
) {
    /**
     * Recomputed on every read; each status picks its own text template, and the step title fills
     * the %s.
     */
    val statusLine: String
        get() = when (status) {
            ChatReceiptSmokeRunStatus.Ready -> alnemexText("Bereit: %s", step.title)
            ChatReceiptSmokeRunStatus.WaitingForPeer -> alnemexText("Warte auf Peer: %s", step.title)
            ChatReceiptSmokeRunStatus.Passed -> alnemexText("OK: %s", step.title)
            ChatReceiptSmokeRunStatus.Failed -> alnemexText("Abweichung: %s", step.title)
        }
}
