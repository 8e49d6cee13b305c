/*
 * Defines the two private address branches: Receive uses chain 0 and Change uses chain 1, both
 * under payment account 1; only Receive activates receiving.
 */
package com.alnemex.android.wallet

enum class WalletPrivateAddressBranch(
    val chain: Int,
    val role: String,
    val activatesReceive: Boolean
) {
    Receive(
        chain = 0,
        role = "payment_receive",
        activatesReceive = true
    ),
    Change(
        chain = 1,
        role = "payment_change",
        activatesReceive = false
    );

    val account: Int
        get() = paymentAccount

    companion object {
        const val paymentAccount: Int = 1
    }
}
