/*
 * Four output ownership kinds, each with a fixed snake_case string in persistedValue.
 */
package com.alnemex.android.wallet.ledger

enum class PaymentLedgerOutputOwnership(
    val persistedValue: String,
) {
    External("external"),
    WalletOwned("wallet_owned"),
    Change("change"),
    Unknown("unknown"),
}
