/*
 * Bundles stored address snapshots, UTXOs and an optional scan state as one group.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceCompartmentEntities(
    val snapshots: List<WalletBalanceAddressSnapshotEntity>,
    val utxos: List<WalletBalanceUtxoEntity>,
    val scanState: WalletBalanceScanStateEntity?,
)
