package com.alnemex.android.wallet.ledger

/**
 * persistedValue, not the constant name, is the stored form, so it must stay stable.
 */
internal enum class PaymentLedgerDirection(val persistedValue: String) {
    Incoming("incoming"),
    Outgoing("outgoing"),
    OwnTransfer("own_transfer"),
}
