/*
 * Reports a restore as Restored or Unchanged, both carrying the counts of contacts and history
 * entries.
 */
package com.alnemex.android.wallet.identity

sealed interface WalletIdentityRecoveryRestoreResult {
    data class Restored(
        val contactCount: Int,
        val historyCount: Int,
    ) : WalletIdentityRecoveryRestoreResult

    data class Unchanged(
        val contactCount: Int,
        val historyCount: Int,
    ) : WalletIdentityRecoveryRestoreResult
}
