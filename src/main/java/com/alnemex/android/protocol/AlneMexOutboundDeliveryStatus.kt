/*
 * Derives an outbound message's delivery state from its transaction id and stored receipt, then
 * turns that state into a display label.
 */
package com.alnemex.android.protocol

import com.alnemex.android.i18n.alnemexText

/**
 * How far an outbound message got: sent once it has a transaction id, then delivered and read by
 * the peer's receipts.
 */
object AlneMexOutboundDeliveryStatus {
    /**
     * The receipt is checked before the message id, so a known receipt wins even without an id.
     * For example, "seen" canonicalizes to read and gives Read even when message is null.
     * "delivered" gives Delivered. With no known receipt, any non-blank message gives Sent.
     */
    fun state(message: String?, receipt: String?): AlneMexOutboundDeliveryState =
        when {
            AlneMexReceiptState.canonical(receipt) == AlneMexReadReceiptState.Read.wireValue -> AlneMexOutboundDeliveryState.Read
            AlneMexReceiptState.canonical(receipt) == AlneMexReadReceiptState.Received.wireValue -> AlneMexOutboundDeliveryState.Delivered
            !message.isNullOrBlank() -> AlneMexOutboundDeliveryState.Sent
            else -> AlneMexOutboundDeliveryState.Pending
        }

    /**
     * The label depends on the state alone. Each state maps to one fixed source text passed
     * through alnemexText.
     */
    fun label(state: AlneMexOutboundDeliveryState, parsedPayload: ParsedAlneMexChatPayload): String =
        when (state) {
            AlneMexOutboundDeliveryState.Pending -> alnemexText("wird gesendet")
            AlneMexOutboundDeliveryState.Sent -> alnemexText("gesendet")
            AlneMexOutboundDeliveryState.Delivered -> alnemexText("zugestellt")
            AlneMexOutboundDeliveryState.Read -> alnemexText("gelesen")
        }
}
