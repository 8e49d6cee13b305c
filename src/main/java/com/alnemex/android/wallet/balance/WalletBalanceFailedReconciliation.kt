/*
 * Records a failed balance reconciliation for one address and rejects inconsistent values at
 * construction. A valid instance therefore pairs a failure with a scan state for the same root
 * that is no older than the attempt.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceFailedReconciliation(
    val walletRootId: String,
    val address: String,
    val failureClass: WalletBalanceFailureClass,
    val lastAttemptAtMillis: Long,
    val nextRetryAtMillis: Long?,
    val scanState: WalletBalanceScanState
) {
    init {
        validateWalletRootId(walletRootId)
        validateAddress(address)
        // Local storage failures are refused here, just as persistedStatus throws for them.
        if (failureClass == WalletBalanceFailureClass.LocalStorage) {
            throw WalletBalanceValidationException(
                failureClass,
                "Local storage failures cannot be persisted reliably"
            )
        }
        if (lastAttemptAtMillis < 0) {
            malformed("Failure attempt time must be non-negative")
        }
        // A null retry time is accepted. Otherwise the retry may equal the attempt but not precede
        // it: an attempt at 1000 allows a retry at 1000 but not at 999.
        if (nextRetryAtMillis != null && nextRetryAtMillis < lastAttemptAtMillis) {
            malformed("Failure retry time predates the attempt")
        }
        if (scanState.walletRootId != walletRootId) {
            malformed("Scan state root does not match failure")
        }
        if (scanState.updatedAtMillis < lastAttemptAtMillis) {
            malformed("Scan state predates failed reconciliation")
        }
    }
}
