/*
 * Single-method port that replaces a wallet root's inactivity vault rows with the given
 * candidates.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreInactivityExactPort {
    suspend fun replace(
        walletRootId: String,
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>
    )
}
