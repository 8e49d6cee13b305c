/*
 * Suspending port: vault restore candidates in, restore write result out.
 */
package com.alnemex.android.wallet.programmablebackup

fun interface ProgrammableBackupRestoreVaultPort {
    suspend fun restore(
        candidates: List<ProgrammableBackupVaultLifecycleRestoreCandidate>,
    ): ProgrammableBackupLifecycleRestoreWriteResult
}
