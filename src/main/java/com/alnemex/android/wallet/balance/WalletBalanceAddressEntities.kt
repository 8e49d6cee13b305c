/*
 * Bundles one address snapshot entity with its list of UTXO entities.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceAddressEntities(
    val snapshot: WalletBalanceAddressSnapshotEntity,
    val utxos: List<WalletBalanceUtxoEntity>,
)
