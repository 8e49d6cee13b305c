/*
 * Reasons a restore is rejected, as carried by ProgrammableBackupMaterialRestoreException.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupMaterialRestoreFailure {
    INVALID_BATCH,
    CONFLICT,
}
