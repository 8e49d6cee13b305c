/*
 * Pairs an address snapshot with its UTXOs and fails construction if any UTXO belongs to another
 * root or address.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceAddressState(
    val snapshot: WalletBalanceAddressSnapshot,
    val utxos: List<WalletBalanceUtxo>,
) {
    init {
        // An empty UTXO list passes, since all() is true for no elements.
        if (!utxos.all {
                it.walletRootId == snapshot.walletRootId && it.address == snapshot.address
            }
        ) {
            throw WalletBalanceStorageException("Wallet balance address read crossed scope")
        }
    }
}
