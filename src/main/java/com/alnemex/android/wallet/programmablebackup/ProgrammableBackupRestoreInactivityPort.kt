/*
 * Single-method port that writes inactivity vault restore candidates and returns the write
 * outcome.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreInactivityPort {
    suspend fun restore(
        candidates: List<ProgrammableBackupInactivityVaultRestoreCandidate>
    ): ProgrammableBackupLifecycleRestoreWriteResult
}
