/*
 * Turns a receipt mode, a receipt state and three already-sent flags into a
 * ChatReceiptTransportPlan made of three positional booleans.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.push.AlneMexReadReceiptMode

fun chatReceiptTransportPlan(
    mode: AlneMexReadReceiptMode,
    state: AlneMexReadReceiptState,
    terminalAlreadySent: Boolean,
    directAlreadySent: Boolean,
    chainAlreadySent: Boolean,
): ChatReceiptTransportPlan = when (mode) {
    // Off never asks for either channel, and the first flag simply mirrors terminalAlreadySent.
    AlneMexReadReceiptMode.Off -> ChatReceiptTransportPlan(terminalAlreadySent, false, false)
    AlneMexReadReceiptMode.PushOnly -> ChatReceiptTransportPlan(directAlreadySent, !directAlreadySent, false)
    AlneMexReadReceiptMode.PushAndOnChain -> if (state == AlneMexReadReceiptState.Received) {
        // Received receipts only go over the direct channel.
        ChatReceiptTransportPlan(directAlreadySent, !directAlreadySent, false)
    } else {
        // For example, with direct sent and chain not sent this gives (false, false, true), and
        // the first flag stays false until both channels are sent.
        ChatReceiptTransportPlan(
            directAlreadySent && chainAlreadySent,
            !directAlreadySent,
            !chainAlreadySent,
        )
    }
}
