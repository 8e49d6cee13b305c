/*
 * Identifies a step by payload case, direction and its index within the plan.
 */
package com.alnemex.android.ui.wallet

data class ChatReceiptSmokeStepKey(
    val payloadCase: ChatReceiptSmokePayloadCase,
    val direction: ChatReceiptSmokeDirection,
    val index: Int
)
