/*
 * Outcome of a restore write: Applied reports inserted artifact and contract counts, while
 * Idempotent is a single object carrying no counts.
 */
package com.alnemex.android.wallet.programmablebackup

sealed interface ProgrammableBackupMaterialRestoreWriteResult {
    data class Applied(
        val insertedArtifacts: Int,
        val insertedContracts: Int,
    ) : ProgrammableBackupMaterialRestoreWriteResult

    data object Idempotent : ProgrammableBackupMaterialRestoreWriteResult
}
