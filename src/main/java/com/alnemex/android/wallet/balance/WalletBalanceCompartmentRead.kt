/*
 * Holds what was read for one compartment of one wallet root, and refuses construction if any
 * snapshot, UTXO or scan state belongs to another scope.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceCompartmentRead(
    val walletRootId: String,
    val compartment: WalletBalanceCompartment,
    val addressSnapshots: List<WalletBalanceAddressSnapshot>,
    val utxos: List<WalletBalanceUtxo>,
    val scanState: WalletBalanceScanState?,
) {
    init {
        validateWalletRootId(walletRootId)
        // A null scan-state root id or compartment is accepted; only a non-null mismatch counts.
        val crossed = addressSnapshots.any { it.walletRootId != walletRootId } ||
            utxos.any { it.walletRootId != walletRootId } ||
            scanState?.let {
                (it.walletRootId != null && it.walletRootId != walletRootId) ||
                    (it.compartment != null && it.compartment != compartment)
            } ?: false
        if (crossed) throw WalletBalanceStorageException("Wallet balance compartment read crossed scope")
    }

    val knownTotals: WalletBalanceKnownTotals
        get() = WalletBalanceKnownTotals.fromSnapshots(addressSnapshots)

    /**
     * Any snapshot whose status is not Fresh marks the read partial.
     */
    val hasPartialFailure: Boolean
        get() = addressSnapshots.any { it.scanStatus != WalletBalanceScanStatus.Fresh }
}
