/*
 * Pairs a decoded material batch with its backup id and export time.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupMaterialNativeBundle(
    val backupId: String,
    val exportedAtMillis: Long,
    val snapshot: ProgrammableBackupMaterialBatch,
)
