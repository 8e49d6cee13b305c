/*
 * Suspending port taking a wallet root id and vault candidates; returns nothing.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreVaultExactPort {
    suspend fun replace(
        walletRootId: String,
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    )
}
