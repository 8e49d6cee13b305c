package com.alnemex.android.wallet.balance

/**
 * Every read and write is scoped by walletRootId. clearRoot drops one root, and clearAll drops all
 * of them.
 */
internal interface WalletBalanceCacheStorage {
    suspend fun reconcileSuccess(reconciliation: WalletBalanceSuccessfulReconciliation): WalletBalanceAddressSnapshot
    suspend fun recordFailure(reconciliation: WalletBalanceFailedReconciliation): WalletBalanceAddressSnapshot
    suspend fun recordScanState(scanState: WalletBalanceScanState): WalletBalanceScanState
    suspend fun addressState(walletRootId: String, address: String): WalletBalanceAddressState?
    suspend fun readCompartment(
        walletRootId: String,
        compartment: WalletBalanceCompartment,
        addresses: Set<String>,
    ): WalletBalanceCompartmentRead
    suspend fun readRoot(walletRootId: String): WalletBalanceRootRead
    suspend fun clearRoot(walletRootId: String)
    suspend fun clearAll()
}
