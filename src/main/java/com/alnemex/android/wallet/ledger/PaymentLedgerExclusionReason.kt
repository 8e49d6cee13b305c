/*
 * Exclusion reasons, each with a snake_case persistedValue. Seven name a transport, and the other
 * four cover communication intent, internal transactions, change-only, and no economic output.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerExclusionReason(val persistedValue: String) {
    ChatTransport("chat_transport"),
    MediaTransport("media_transport"),
    ReceiptTransport("receipt_transport"),
    RoutingTransport("routing_transport"),
    PushTransport("push_transport"),
    GroupTransport("group_transport"),
    HandshakeTransport("handshake_transport"),
    CommunicationIntent("communication_intent"),
    InternalTransaction("internal_transaction"),
    ChangeOnly("change_only"),
    NoEconomicOutput("no_economic_output"),
}
