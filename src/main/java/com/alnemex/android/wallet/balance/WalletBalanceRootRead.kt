/*
 * Holds one wallet root's balance read, and construction fails for any snapshot, UTXO or scan
 * state whose root differs from walletRootId.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceRootRead(
    val walletRootId: String,
    val addressSnapshots: List<WalletBalanceAddressSnapshot>,
    val utxos: List<WalletBalanceUtxo>,
    val scanStates: List<WalletBalanceScanState>
) {
    /**
     * Recomputed from the snapshots on every access, not cached.
     */
    val knownTotals: WalletBalanceKnownTotals
        get() = WalletBalanceKnownTotals.fromSnapshots(addressSnapshots)

    /**
     * True when any snapshot's status is not Fresh; false when there are no snapshots.
     */
    val hasPartialFailure: Boolean
        get() = addressSnapshots.any { it.scanStatus != WalletBalanceScanStatus.Fresh }

    init {
        validateWalletRootId(walletRootId)
        if (addressSnapshots.any { it.walletRootId != walletRootId } ||
            utxos.any { it.walletRootId != walletRootId } ||
            scanStates.any { it.walletRootId != walletRootId }
        ) {
            throw WalletBalanceStorageException("Wallet balance root read crossed root scope")
        }
    }
}
