/*
 * Names seven special chat message kinds: handshake steps, payments, and delete status.
 */
package com.alnemex.android.ui.wallet

enum class ChatSpecialMessageKind {
    HandshakeRequest,
    HandshakeSent,
    HandshakeAccepted,
    Payment,
    PaymentRequestV2,
    PaymentReceiptV2,
    DeleteStatus,
}
