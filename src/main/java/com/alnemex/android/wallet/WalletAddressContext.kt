/*
 * Purposes an address can serve, each carrying a fixed lowercase wire string.
 */
package com.alnemex.android.wallet

enum class WalletAddressContext(
    val wireValue: String,
) {
    Legacy("legacy"),
    Identity("identity"),
    PaymentReceive("payment_receive"),
    PaymentChange("payment_change"),
    Savings("savings"),
    Recovery("recovery"),
}
