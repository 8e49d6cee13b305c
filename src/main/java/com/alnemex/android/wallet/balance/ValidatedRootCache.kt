/*
 * Pairs per-address balance snapshots, keyed by address string, with a scan state for each
 * compartment.
 */
package com.alnemex.android.wallet.balance

internal data class ValidatedRootCache(
    val snapshotsByAddress: Map<String, WalletBalanceAddressSnapshot>,
    val scanStatesByCompartment: Map<WalletBalanceCompartment, WalletBalanceScanState>,
)
