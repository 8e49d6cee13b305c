/*
 * Records one successful reconciliation of an address under a wallet root, with its UTXOs and
 * resulting scan state. Construction fails unless the times, the scan state and every UTXO agree
 * with that scope.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceSuccessfulReconciliation(
    val walletRootId: String,
    val address: String,
    val utxos: List<WalletBalanceUtxo>,
    val snapshotHash: String?,
    val lastAttemptAtMillis: Long,
    val lastSuccessAtMillis: Long,
    val scanState: WalletBalanceScanState
) {
    init {
        validateWalletRootId(walletRootId)
        validateAddress(address)
        validateSnapshotHash(snapshotHash)
        // Success must not precede the attempt: an attempt at 1000 with success at 900 is
        // rejected.
        require(lastAttemptAtMillis >= 0 && lastSuccessAtMillis >= lastAttemptAtMillis) {
            malformed("Successful reconciliation times are inconsistent")
        }
        require(scanState.walletRootId == walletRootId) {
            malformed("Scan state root does not match reconciliation")
        }
        // The scan state must be updated no earlier than the success it reflects.
        require(scanState.updatedAtMillis >= lastSuccessAtMillis) {
            malformed("Scan state predates successful reconciliation")
        }
        // A UTXO from another root or address throws with SourceInconsistent instead of a
        // malformed-value error.
        utxos.forEach { utxo ->
            if (utxo.walletRootId != walletRootId || utxo.address != address) {
                throw WalletBalanceValidationException(
                    WalletBalanceFailureClass.SourceInconsistent,
                    "UTXO scope does not match reconciliation"
                )
            }
        }
    }
}
