/*
 * Bundles the address snapshot, UTXO and scan-state entity lists into one value.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceRootEntities(
    val snapshots: List<WalletBalanceAddressSnapshotEntity>,
    val utxos: List<WalletBalanceUtxoEntity>,
    val scanStates: List<WalletBalanceScanStateEntity>
)
