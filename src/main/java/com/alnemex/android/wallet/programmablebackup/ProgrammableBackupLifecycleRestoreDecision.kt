/*
 * Records the restore outcome for one instance: target kind, backup revision, optional local
 * revision and chosen disposition.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupLifecycleRestoreDecision(
    val target: ProgrammableBackupLifecycleRestoreTarget,
    val walletRootId: String,
    val instanceId: String,
    val backupRevision: Long,
    val localRevision: Long?,
    val disposition: ProgrammableBackupLifecycleRestoreDisposition,
)
