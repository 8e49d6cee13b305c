/*
 * Suspending restore operations on a material batch: preflight planning, an exact-subset test, the
 * restore write, and replacing a wallet root's backup postimage.
 */
package com.alnemex.android.wallet.programmablebackup

interface ProgrammableBackupRestoreMaterialPort {
    suspend fun preflight(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialRestorePlan

    suspend fun containsExactSubset(batch: ProgrammableBackupMaterialBatch): Boolean

    suspend fun restore(
        batch: ProgrammableBackupMaterialBatch,
    ): ProgrammableBackupMaterialRestoreWriteResult

    suspend fun replaceBackupPostimage(
        walletRootId: String,
        batch: ProgrammableBackupMaterialBatch,
    )
}
