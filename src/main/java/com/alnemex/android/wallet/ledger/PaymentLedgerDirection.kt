/*
 * Payment directions, each paired with a snake_case persistedValue.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerDirection(val persistedValue: String) {
    Incoming("incoming"),
    Outgoing("outgoing"),
    OwnTransfer("own_transfer"),
}
