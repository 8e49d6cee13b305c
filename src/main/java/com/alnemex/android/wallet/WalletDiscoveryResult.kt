/*
 * Summarizes one discovery run for an account and chain: address counts, an optional highest
 * visited index and why it stopped.
 */
package com.alnemex.android.wallet

data class WalletDiscoveryResult(
    val account: Int,
    val chain: Int,
    val addressesReserved: Int,
    val addressesProbed: Int,
    val usedAddressesObserved: Int,
    val highestVisitedIndex: Int?,
    val stopReason: WalletDiscoveryStopReason,
)
