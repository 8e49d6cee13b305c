/*
 * One check in a device smoke plan: who sends, what Android should display, and whether a peer
 * device is needed.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState

data class ChatReceiptDeviceSmokeStep(
    val direction: ChatReceiptSmokeDirection,
    val payloadCase: ChatReceiptSmokePayloadCase,
    val title: String,
    val expectedSenderLabel: String?,
    val expectedReceiptState: AlneMexReadReceiptState?,
    val boundary: ChatReceiptSmokeBoundary,
    val sourceEvent: ChatReceiptSmokeEvent?,
)
