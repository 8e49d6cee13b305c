/*
 * Restore write outcome: Applied, carrying an inserted count, or the stateless Idempotent object.
 */
package com.alnemex.android.wallet.programmablebackup

sealed interface ProgrammableBackupLifecycleRestoreWriteResult {
    data class Applied(val inserted: Int) : ProgrammableBackupLifecycleRestoreWriteResult
    data object Idempotent : ProgrammableBackupLifecycleRestoreWriteResult
}
