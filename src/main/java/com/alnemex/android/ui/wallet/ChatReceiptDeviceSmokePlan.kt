/*
 * Holds a smoke plan as a payload case plus its steps, and derives per-boundary step counts and a
 * formatted summary from those steps.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText

data class ChatReceiptDeviceSmokePlan(
    val payloadCase: ChatReceiptSmokePayloadCase,
    val steps: List<ChatReceiptDeviceSmokeStep>,
) {
    val androidOnlyStepCount: Int
        get() = steps.count { it.boundary == ChatReceiptSmokeBoundary.AndroidOnly }

    val peerDeviceStepCount: Int
        get() = steps.count { it.boundary == ChatReceiptSmokeBoundary.RequiresPeerDevice }

    /**
     * This is recomputed on each read, and steps of any other boundary count only toward the
     * total.
     */
    val summaryLine: String
        get() = alnemexText(
            "%s: %d Schritte, %d Android-only, %d mit Peer",
            payloadCase.name,
            steps.size,
            androidOnlyStepCount,
            peerDeviceStepCount,
        )
}
