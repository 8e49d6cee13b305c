/*
 * German UI strings for the read-only compartments view. localizedSources lists the same six
 * constants in declaration order.
 */
package com.alnemex.android.wallet

object WalletReadOnlyText {
    const val Title = "Wallet-Bereiche"
    const val ReadOnly = "Nur lesen"
    const val Payments = "Zahlungen"
    const val Savings = "Sparen"
    const val Recovery = "Wiederherstellung"
    const val NotSetUp = "Nicht eingerichtet"
    val localizedSources = listOf(
        Title,
        ReadOnly,
        Payments,
        Savings,
        Recovery,
        NotSetUp,
    )
}
