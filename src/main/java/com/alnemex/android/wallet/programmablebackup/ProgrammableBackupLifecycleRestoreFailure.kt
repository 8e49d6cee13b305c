/*
 * Reasons a restore can be rejected, carried by ProgrammableBackupLifecycleRestoreException.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupLifecycleRestoreFailure {
    INVALID_BATCH,
    ACTIVE_WORK,
    STALE_BACKUP,
    CONFLICT,
    RECONCILIATION_REQUIRED,
}
