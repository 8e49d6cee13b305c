/*
 * Holds the UTXOs one source reported for an address, with the observation time and snapshot hash.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceFetchedSnapshot(
    val walletRootId: String,
    val address: String,
    val sourceId: String,
    val observedAtMillis: Long,
    val utxos: List<WalletBalanceUtxo>,
    val snapshotHash: String
)
