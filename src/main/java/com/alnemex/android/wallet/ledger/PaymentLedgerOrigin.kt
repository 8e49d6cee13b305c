/*
 * Lists where a ledger entry came from, giving each origin a fixed snake_case persistedValue. The
 * exclusionReason property maps each of the seven transport origins to the exclusion reason of the
 * same name.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerOrigin(
    val persistedValue: String,
) {
    SafeSend("safe_send"),
    PaymentRequest("payment_request"),
    PointOfSale("point_of_sale"),
    ProtectedFunds("protected_funds"),
    OwnTransfer("own_transfer"),
    LegacyLocal("legacy_local"),
    ChainObservation("chain_observation"),
    ChatTransport("chat_transport"),
    MediaTransport("media_transport"),
    ReceiptTransport("receipt_transport"),
    RoutingTransport("routing_transport"),
    PushTransport("push_transport"),
    GroupTransport("group_transport"),
    HandshakeTransport("handshake_transport"),
    ;

    /**
     * Null means the origin has no exclusion reason. The seven non-transport origins, from
     * SafeSend to ChainObservation, fall through to else. A new transport constant added without
     * its own branch here would also get null.
     */
    val exclusionReason: PaymentLedgerExclusionReason?
        get() = when (this) {
            ChatTransport -> PaymentLedgerExclusionReason.ChatTransport
            MediaTransport -> PaymentLedgerExclusionReason.MediaTransport
            ReceiptTransport -> PaymentLedgerExclusionReason.ReceiptTransport
            RoutingTransport -> PaymentLedgerExclusionReason.RoutingTransport
            PushTransport -> PaymentLedgerExclusionReason.PushTransport
            GroupTransport -> PaymentLedgerExclusionReason.GroupTransport
            HandshakeTransport -> PaymentLedgerExclusionReason.HandshakeTransport
            else -> null
        }
}
